/*
 * Collector adapter that tags each item list from one page's flow with that page's id, then passes
 * the pair downstream.
 */
package com.talrolor.mobiledance.home

import com.talrolor.mobiledance.storage.WorkspaceItemEntity
import com.talrolor.mobiledance.storage.WorkspacePageEntity

import kotlin.Pair

import kotlinx.coroutines.flow.FlowCollector

internal class PagePairCollector(
    private val downstream: FlowCollector<Pair<String, List<WorkspaceItemEntity>>>,
    private val page: WorkspacePageEntity,
) : FlowCollector<List<WorkspaceItemEntity>> {
    override suspend fun emit(value: List<WorkspaceItemEntity>) {
        downstream.emit(page.pageId to value)
    }
}
