/*
 * A flow that merges per-page item flows into one map keyed by page id. Collecting it runs
 * combineInternal over the flow array, using a slot array from PairArrayFactory and building each
 * map with PagesCombineTransform.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.talrolor.mobiledance.home

import com.talrolor.mobiledance.storage.WorkspaceItemEntity

import kotlin.Pair

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.combineInternal

// combineInternal is internal to kotlinx.coroutines, hence the file-level suppression.
private class PagesCombinedFlow(
    private val flowArray: Array<Flow<Pair<String, List<WorkspaceItemEntity>>>>,
) : Flow<Map<String, List<WorkspaceItemEntity>>> {
    override suspend fun collect(collector: FlowCollector<Map<String, List<WorkspaceItemEntity>>>) {
        collector.combineInternal(
            flowArray,
            PairArrayFactory(flowArray),
            PagesCombineTransform(),
        )
    }
}
