/*
 * Removes each listed package from the layout repository, then prunes its pages once.
 */
package com.talrolor.mobiledance.home

internal suspend fun pruneDanglingPackages(controller: HomeController, danglingPkgs: HashSet<String>) {
    for (p in danglingPkgs) controller.layoutRepo.removePackage(p)
    controller.layoutRepo.prunePages()
}
