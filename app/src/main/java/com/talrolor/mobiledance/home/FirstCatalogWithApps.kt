/*
 * Suspends until the repository catalog flow emits a catalog with apps, then returns it.
 */
package com.talrolor.mobiledance.home

import com.talrolor.mobiledance.launcher.AppCatalog

import kotlinx.coroutines.flow.first

internal suspend fun firstCatalogWithApps(controller: HomeController): AppCatalog =
    controller.appRepo.catalog.first { hasApps(it) }
