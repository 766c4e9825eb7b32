/*
 * Forwards every emitted app catalog to the controller's onCatalog; each emission waits until that
 * call returns.
 */
package com.talrolor.mobiledance.home

import com.talrolor.mobiledance.launcher.AppCatalog

import kotlinx.coroutines.flow.FlowCollector

internal class CatalogCollector(private val controller: HomeController) : FlowCollector<AppCatalog> {
    override suspend fun emit(value: AppCatalog) {
        controller.onCatalog(value)
    }
}
