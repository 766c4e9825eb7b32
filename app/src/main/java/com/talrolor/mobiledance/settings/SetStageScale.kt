/*
 * Turns a percent into a fraction for repo.setStageScale: 85 becomes 0.85f.
 */
package com.talrolor.mobiledance.settings

internal suspend fun SettingsActivity.setStageScale(value: Int) = repo.setStageScale(value / 100f)
