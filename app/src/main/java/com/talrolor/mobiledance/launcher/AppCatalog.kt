/*
 * Holds the sorted app list, activity info by key, and package update times.
 */
package com.talrolor.mobiledance.launcher

import android.content.pm.LauncherActivityInfo

data class AppCatalog(
    val apps: List<LaunchableApp>,
    val infos: Map<AppKey, LauncherActivityInfo>,
    val packageTimes: Map<String, Long> = emptyMap(),
)
