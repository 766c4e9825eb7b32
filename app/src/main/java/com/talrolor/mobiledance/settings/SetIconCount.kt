/*
 * Passes the chosen icon count unchanged to repo.setIconCount.
 */
package com.talrolor.mobiledance.settings

internal suspend fun SettingsActivity.setIconCount(value: Int) = repo.setIconCount(value)
