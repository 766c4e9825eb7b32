/*
 * Room database over the page, item and layout-metadata tables, all reached through one LayoutDao;
 * changing these entities requires raising version.
 */
package com.talrolor.mobiledance.storage

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities = [
        WorkspacePageEntity::class,
        WorkspaceItemEntity::class,
        LayoutMetaEntity::class
    ],
    version = 1,
    exportSchema = false
)
abstract class LauncherDatabase : RoomDatabase() {
    abstract fun layoutDao(): LayoutDao
}

/** Item container tags, which LayoutDao queries also spell out literally. */
const val CONTAINER_WORKSPACE = "WORKSPACE"

const val CONTAINER_DOCK = "DOCK"
