/*
 * Reports whether a catalog holds at least one app; empty catalogs give false.
 */
package com.talrolor.mobiledance.home

import com.talrolor.mobiledance.launcher.AppCatalog

internal fun hasApps(catalog: AppCatalog): Boolean = catalog.apps.isNotEmpty()
