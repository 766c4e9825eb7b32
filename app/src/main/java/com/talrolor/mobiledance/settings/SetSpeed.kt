/*
 * Divides the integer speed by 20 for repo.setSpeed: 30 becomes 1.5f.
 */
package com.talrolor.mobiledance.settings

internal suspend fun SettingsActivity.setSpeed(value: Int) = repo.setSpeed(value / 20f)
