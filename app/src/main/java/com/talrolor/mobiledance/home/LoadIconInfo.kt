/*
 * Suspending lookup of an app key's launcher activity info through the controller's app
 * repository; the result may be null.
 */
package com.talrolor.mobiledance.home

import android.content.pm.LauncherActivityInfo

import com.talrolor.mobiledance.launcher.AppKey

internal class LoadIconInfo(
    private val controller: HomeController,
    private val key: AppKey,
) {
    suspend operator fun invoke(): LauncherActivityInfo? = controller.appRepo.infoFor(key)
}
