/*
 * Forwards the reduce-motion switch state directly to repo.setReduceMotion.
 */
package com.talrolor.mobiledance.settings

internal suspend fun SettingsActivity.setReduceMotion(checked: Boolean) = repo.setReduceMotion(checked)
