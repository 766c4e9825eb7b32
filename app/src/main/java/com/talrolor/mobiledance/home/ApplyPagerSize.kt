/*
 * Stores a new row count: migrates the layout only when shrinking, else sets rows, then clears
 * rowsBusy.
 */
package com.talrolor.mobiledance.home

internal suspend fun applyPagerSize(controller: HomeController, newRows: Int) {
    if (newRows < controller.currentRows) {
        controller.layoutRepo.migrateForRows(newRows)
    } else {
        controller.layoutRepo.setRows(newRows)
    }
    controller.currentRows = newRows
    controller.rowsBusy = false
}
