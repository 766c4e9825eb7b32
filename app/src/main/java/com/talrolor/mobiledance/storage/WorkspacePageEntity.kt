/*
 * One home-screen page; position is its place in the page order (column pageIndex).
 */
package com.talrolor.mobiledance.storage

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "workspace_pages")
data class WorkspacePageEntity(
    @PrimaryKey @ColumnInfo(name = "id") val pageId: String,
    @ColumnInfo(name = "pageIndex") val position: Int,
) {
    /** The page order under the name the comparators read. */
    val sortOrder: Int get() = position
}
