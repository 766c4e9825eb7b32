/*
 * Orders workspace pages by ascending sortOrder, so pages with equal sortOrder compare as equal.
 */
package com.talrolor.mobiledance.home

import com.talrolor.mobiledance.storage.WorkspacePageEntity

internal class PageSortOrderComparator : Comparator<WorkspacePageEntity> {
    override fun compare(a: WorkspacePageEntity, b: WorkspacePageEntity): Int =
        compareValues(a.sortOrder, b.sortOrder)
}
