/*
 * Passes each LauncherSettings the flow emits to activity.render, and the collector suspends until
 * rendering returns.
 */
package com.talrolor.mobiledance.settings

import com.talrolor.mobiledance.storage.LauncherSettings

import kotlinx.coroutines.flow.FlowCollector

internal class SettingsRenderCollector(
    private val activity: SettingsActivity
) : FlowCollector<LauncherSettings> {
    override suspend fun emit(value: LauncherSettings) = activity.render(value)
}
