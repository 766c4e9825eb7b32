/*
 * Single-row layout metadata table whose key defaults to 1, the row every LayoutDao meta query
 * targets, so upserts overwrite it.
 */
package com.talrolor.mobiledance.storage

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "layout_meta")
data class LayoutMetaEntity(
    @PrimaryKey
    val singletonId: Int = 1,
    val schemaVersion: Int,
    val layoutRevision: Long,
    val gridColumns: Int,
    val gridRows: Int,
    val initialized: Int
)
