/*
 * Bundles the page list, items grouped by string key, dock items and layout metadata into one
 * HomeController.LayoutState, keeping the arguments in the same order.
 */
package com.talrolor.mobiledance.home

import com.talrolor.mobiledance.storage.LayoutMetaEntity
import com.talrolor.mobiledance.storage.WorkspaceItemEntity
import com.talrolor.mobiledance.storage.WorkspacePageEntity

internal fun buildLayoutState(
    pagesList: List<WorkspacePageEntity>, items: Map<String, List<WorkspaceItemEntity>>,
    dockItems: List<WorkspaceItemEntity>, meta: LayoutMetaEntity,
): HomeController.LayoutState = HomeController.LayoutState(pagesList, items, dockItems, meta)
