/*
 * One placed app: on a workspace page at (cellX, cellY), or in the dock at slot cellX.
 */
package com.talrolor.mobiledance.storage

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "workspace_items")
data class WorkspaceItemEntity(
    @PrimaryKey @ColumnInfo(name = "id") val itemId: String,
    @ColumnInfo(name = "componentName") val componentFlat: String,
    val userSerial: Long,
    val container: String,
    @ColumnInfo(name = "screenId") val pageId: String?,
    val cellX: Int,
    val cellY: Int,
)
