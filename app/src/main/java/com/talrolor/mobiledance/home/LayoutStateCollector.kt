/*
 * Renders each emitted layout state through the controller, handling one emission at a time, as
 * delivered.
 */
package com.talrolor.mobiledance.home

import kotlinx.coroutines.flow.FlowCollector

internal class LayoutStateCollector(private val controller: HomeController) : FlowCollector<HomeController.LayoutState> {
    override suspend fun emit(value: HomeController.LayoutState) {
        controller.render(value)
    }
}
