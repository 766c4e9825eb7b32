/*
 * Removes each listed package from the layout repository, then prunes its pages once.
 */
package com.talrolor.mobiledance.home

internal suspend fun pruneDanglingPackages(c: HomeController, danglingPkgs: HashSet<String>) {
    for (p in danglingPkgs) c.layoutRepo.removePackage(p)
    c.layoutRepo.prunePages()
}
