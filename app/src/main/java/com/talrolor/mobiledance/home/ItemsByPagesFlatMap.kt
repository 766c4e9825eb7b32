/*
 * Turns a list of pages into one stream of maps from page id to item list, and forwards that
 * stream into the given collector. Each page's items are observed separately and then combined, so
 * a change on any page emits a fresh full map.
 */
package com.talrolor.mobiledance.home

import com.talrolor.mobiledance.storage.WorkspaceItemEntity
import com.talrolor.mobiledance.storage.WorkspacePageEntity

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

internal class ItemsByPagesFlatMap(private val controller: HomeController) {
    suspend operator fun invoke(
        collector: FlowCollector<Map<String, List<WorkspaceItemEntity>>>,
        pages: List<WorkspacePageEntity>,
    ) {
        val flow: Flow<Map<String, List<WorkspaceItemEntity>>> =
            if (pages.isEmpty()) {
                flowOf(emptyMap())
            } else {
                // If two pages share an id, toMap keeps the later page's items.
                pages
                    .map { page ->
                        controller.layoutRepo.observeItems(page.pageId).map { items ->
                            page.pageId to items
                        }
                    }.let { flows ->
                        combine(flows) { pairs -> pairs.toMap() }
                    }
            }
        // emitAll suspends until the chosen flow completes, so this call lasts as long as the item
        // flows do.
        collector.emitAll(flow)
    }
}
