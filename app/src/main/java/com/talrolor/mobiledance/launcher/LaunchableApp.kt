/*
 * One launchable entry of the app catalog, compared by value.
 */
package com.talrolor.mobiledance.launcher

data class LaunchableApp(
    val key: AppKey,
    val label: String,
    val isSystem: Boolean,
    val lastUpdateTime: Long,
) {
    /** The package time the catalog records for this app. */
    val installTime: Long get() = lastUpdateTime
}
