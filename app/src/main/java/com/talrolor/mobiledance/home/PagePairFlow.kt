/*
 * Wraps one page's item flow so that collectors receive page id and items pairs. It collects the
 * upstream through PagePairCollector, so emissions and completion follow the upstream exactly.
 */
package com.talrolor.mobiledance.home

import com.talrolor.mobiledance.storage.WorkspaceItemEntity
import com.talrolor.mobiledance.storage.WorkspacePageEntity

import kotlin.Pair

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class PagePairFlow(
    private val upstream: Flow<List<WorkspaceItemEntity>>,
    private val page: WorkspacePageEntity,
) : Flow<Pair<String, List<WorkspaceItemEntity>>> {
    override suspend fun collect(collector: FlowCollector<Pair<String, List<WorkspaceItemEntity>>>) {
        upstream.collect(PagePairCollector(collector, page))
    }
}
