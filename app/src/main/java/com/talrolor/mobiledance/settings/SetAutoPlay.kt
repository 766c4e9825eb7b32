/*
 * Forwards the auto-play switch state directly to repo.setAutoPlay.
 */
package com.talrolor.mobiledance.settings

private suspend fun SettingsActivity.setAutoPlay(checked: Boolean) = repo.setAutoPlay(checked)
