/*
 * Passes the chosen fixed BPM value unchanged to repo.setFixedBpm.
 */
package com.talrolor.mobiledance.settings

internal suspend fun SettingsActivity.setFixedBpm(value: Int) = repo.setFixedBpm(value)
