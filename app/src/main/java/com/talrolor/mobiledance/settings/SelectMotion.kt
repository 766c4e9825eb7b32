/*
 * Stores the chosen motion's id, then switches auto-play off in the repository.
 */
package com.talrolor.mobiledance.settings

import com.talrolor.mobiledance.dance.MotionCatalogEntry

internal suspend fun selectMotion(activity: SettingsActivity, m: MotionCatalogEntry) {
    activity.repo.setMotionId(m.id)
    activity.repo.setAutoPlay(false)
}
