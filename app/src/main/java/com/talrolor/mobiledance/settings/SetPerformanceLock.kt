/*
 * Forwards the performance-lock switch state directly to repo.setPerformanceLock.
 */
package com.talrolor.mobiledance.settings

internal suspend fun SettingsActivity.setPerformanceLock(checked: Boolean) = repo.setPerformanceLock(checked)
