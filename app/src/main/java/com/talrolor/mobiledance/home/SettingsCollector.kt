/*
 * Stores each emitted settings value on the controller, then re-renders the last layout state,
 * skipping rendering until one exists.
 */
package com.talrolor.mobiledance.home

import com.talrolor.mobiledance.storage.LauncherSettings

import kotlinx.coroutines.flow.FlowCollector

internal class SettingsCollector(private val controller: HomeController) : FlowCollector<LauncherSettings> {
    override suspend fun emit(value: LauncherSettings) {
        controller.settings = value
        controller.lastState?.let { controller.render(it) }
    }
}
