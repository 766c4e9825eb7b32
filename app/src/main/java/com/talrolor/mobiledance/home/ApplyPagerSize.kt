/*
 * Stores a new row count: migrates the layout only when shrinking, else sets rows, then clears
 * rowsBusy.
 */
package com.talrolor.mobiledance.home

internal suspend fun applyPagerSize(c: HomeController, new: Int) {
    if (new < c.currentRows) {
        c.layoutRepo.migrateForRows(new)
    } else {
        c.layoutRepo.setRows(new)
    }
    c.currentRows = new
    c.rowsBusy = false
}
