/*
 * Loads an app's icon bitmap from the controller's icon cache and wraps it in a drawable built
 * with the activity's resources. It suspends while the cache loads.
 */
package com.talrolor.mobiledance.home

import android.content.pm.LauncherActivityInfo
import android.graphics.drawable.BitmapDrawable

import com.talrolor.mobiledance.launcher.AppKey

internal class LoadIconDrawable(
    private val controller: HomeController,
    private val info: LauncherActivityInfo,
    private val key: AppKey,
) {
    suspend operator fun invoke(): BitmapDrawable {
        val bmp = controller.iconCache.loadIcon(info, key)
        return BitmapDrawable(controller.activity.resources, bmp)
    }
}
