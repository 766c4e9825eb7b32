/*
 * Switches auto-play on in the activity's repository, leaving the stored motion unchanged.
 */
package com.talrolor.mobiledance.settings

internal suspend fun enableAutoPlay(activity: SettingsActivity) {
    activity.repo.setAutoPlay(true)
}
