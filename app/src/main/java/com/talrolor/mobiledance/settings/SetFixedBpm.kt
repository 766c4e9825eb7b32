/*
 * Passes the chosen fixed BPM value unchanged to repo.setFixedBpm.
 */
package com.talrolor.mobiledance.settings

private suspend fun SettingsActivity.setFixedBpm(value: Int) = repo.setFixedBpm(value)
