/*
 * Orders launchable apps by ascending installTime, so apps installed earlier sort before later
 * ones.
 */
package com.talrolor.mobiledance.home

import com.talrolor.mobiledance.launcher.LaunchableApp

internal class InstallTimeComparator : Comparator<LaunchableApp> {
    override fun compare(a: LaunchableApp, b: LaunchableApp): Int =
        compareValues(a.installTime, b.installTime)
}
