/*
 * Checks and requests the HOME role through RoleManager, and opens system settings or the current
 * home screen as fallbacks. Role queries catch their errors and report false, so callers can't
 * tell a missing service from an unavailable role or a failed call.
 */
package com.talrolor.mobiledance.launcher

import android.app.Activity
import android.app.role.RoleManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.provider.Settings

/** Wraps Android's HOME role flow and provides a settings fallback. */
class HomeRoleController(private val context: Context) {

    private val roleManager = runCatching { context.getSystemService(RoleManager::class.java) }.getOrNull()

    val isRoleAvailable: Boolean
        get() = roleManager?.let { manager ->
            runCatching { manager.isRoleAvailable(RoleManager.ROLE_HOME) }.getOrDefault(false)
        } ?: false

    val isRoleHeld: Boolean
        get() = roleManager?.let { manager ->
            runCatching {
                // Availability is checked first, so an unavailable role reads as not held.
                manager.isRoleAvailable(RoleManager.ROLE_HOME) &&
                    manager.isRoleHeld(RoleManager.ROLE_HOME)
            }.getOrDefault(false)
        } ?: false

    fun createRequestIntent(): Intent? {
        if (!isRoleAvailable) return null
        return runCatching {
            // Safe to assert non-null here because isRoleAvailable is false whenever roleManager
            // is null.
            roleManager!!.createRequestRoleIntent(RoleManager.ROLE_HOME)
        }.getOrNull()
    }

    fun openHomeSettings() {
        val intent = Intent(Settings.ACTION_HOME_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (firstError: ActivityNotFoundException) {
            // Runs only when no activity handles the home settings screen; if general settings is
            // missing too, nothing opens.
            try {
                context.startActivity(Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (secondError: ActivityNotFoundException) {
            }
        }
    }

    fun openRealHome(activity: Activity) {
        val intent = Intent(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_HOME)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // Starts the HOME intent and then finishes the calling activity.
        activity.startActivity(intent)
        activity.finish()
    }
}
