/*
 * Launches the main activity named by an AppKey and reports success as a Boolean. It returns false
 * instead of throwing when the key can't be resolved or the start is refused.
 */
package com.talrolor.mobiledance.launcher

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.pm.LauncherApps
import android.graphics.Rect
import android.os.Process
import android.os.UserManager

/** Starts a real Activity through [LauncherApps], keeping the current-user boundary explicit. */
class AppLaunchController(private val context: Context) {

    private val launcherApps = context.getSystemService(LauncherApps::class.java)!!
    private val userManager = context.getSystemService(UserManager::class.java)!!

    fun launch(key: AppKey, sourceBounds: Rect?): Boolean {
        // A malformed componentFlat unflattens to null, so the launch reports false.
        val component = ComponentName.unflattenFromString(key.componentFlat) ?: return false
        val target = userManager.getUserForSerialNumber(key.userSerial) ?: return false
        // A serial belonging to another existing user is refused as well. Only the calling
        // process's own user is launched.
        if (target != Process.myUserHandle()) return false
        return try {
            launcherApps.startMainActivity(component, target, sourceBounds, null)
            true
        } catch (error: ActivityNotFoundException) {
            false
        } catch (error: SecurityException) {
            false
        }
    }
}
