/*
 * Supplies combineInternal with a fresh array of null slots, one per source flow, for each flow's
 * latest page id and items pair.
 */
package com.talrolor.mobiledance.home

import com.talrolor.mobiledance.storage.WorkspaceItemEntity

import kotlin.Pair

import kotlinx.coroutines.flow.Flow

internal class PairArrayFactory(
    private val flowArray: Array<Flow<Pair<String, List<WorkspaceItemEntity>>>>,
) : () -> Array<Pair<String, List<WorkspaceItemEntity>>?> {
    override fun invoke() = arrayOfNulls<Pair<String, List<WorkspaceItemEntity>>>(flowArray.size)
}
