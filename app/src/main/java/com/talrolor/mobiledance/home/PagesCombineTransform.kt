/*
 * Transform given to combineInternal: it takes the latest pair from every page flow and emits them
 * as one map. Where page ids repeat, the pair later in the array wins.
 */
package com.talrolor.mobiledance.home

import com.talrolor.mobiledance.storage.WorkspaceItemEntity

import kotlin.Pair

import kotlinx.coroutines.flow.FlowCollector

internal class PagesCombineTransform :
    suspend FlowCollector<Map<String, List<WorkspaceItemEntity>>>.(Array<Pair<String, List<WorkspaceItemEntity>>>) -> Unit {
    override suspend fun invoke(
        collector: FlowCollector<Map<String, List<WorkspaceItemEntity>>>,
        pairs: Array<Pair<String, List<WorkspaceItemEntity>>>,
    ) {
        collector.emit(pairs.toMap())
    }
}
