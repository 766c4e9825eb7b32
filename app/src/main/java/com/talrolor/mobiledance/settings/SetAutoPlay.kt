/*
 * Forwards the auto-play switch state directly to repo.setAutoPlay.
 */
package com.talrolor.mobiledance.settings

internal suspend fun SettingsActivity.setAutoPlay(checked: Boolean) = repo.setAutoPlay(checked)
