/*
 * Forwards the show-labels switch state directly to repo.setShowLabels.
 */
package com.talrolor.mobiledance.settings

internal suspend fun SettingsActivity.setShowLabels(checked: Boolean) = repo.setShowLabels(checked)
