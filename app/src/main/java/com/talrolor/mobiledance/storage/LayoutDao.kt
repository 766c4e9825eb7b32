/*
 * Room access to the launcher layout: pages, items placed on a page grid or in slot-ordered
 * containers such as the dock, and one metadata row. Most reads come in pairs, a Flow that
 * re-emits whenever its table changes and a suspend snapshot that reads once. Writes replace whole
 * rows by primary key.
 */
package com.talrolor.mobiledance.storage

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface LayoutDao {
    /**
     * Page order comes from pageIndex, not insertion order.
     */
    @Query("SELECT * FROM workspace_pages ORDER BY pageIndex ASC")
    fun pages(): Flow<List<WorkspacePageEntity>>

    @Query("SELECT * FROM workspace_pages ORDER BY pageIndex ASC")
    suspend fun pagesSnapshot(): List<WorkspacePageEntity>

    /**
     * REPLACE deletes any row with the same primary key before inserting, so this serves as both
     * insert and full update.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertPage(page: WorkspacePageEntity)

    /**
     * Only the page row is removed; items whose screenId matches it stay until deleted separately.
     */
    @Query("DELETE FROM workspace_pages WHERE id = :pageId")
    suspend fun deletePage(pageId: String)

    /**
     * Sorted row by row: an item at cellX 1, cellY 0 comes before one at cellX 0, cellY 1.
     */
    @Query("SELECT * FROM workspace_items WHERE container = 'WORKSPACE' AND screenId = :pageId ORDER BY cellY, cellX")
    fun itemsForPage(pageId: String): Flow<List<WorkspaceItemEntity>>

    @Query("SELECT * FROM workspace_items WHERE container = 'WORKSPACE' AND screenId = :pageId ORDER BY cellY, cellX")
    suspend fun itemsForPageSnapshot(pageId: String): List<WorkspaceItemEntity>

    /**
     * cellX is the slot index within the container, so results follow slot order.
     */
    @Query("SELECT * FROM workspace_items WHERE container = :container ORDER BY cellX ASC")
    fun itemsInContainer(container: String): Flow<List<WorkspaceItemEntity>>

    @Query("SELECT * FROM workspace_items WHERE container = :container ORDER BY cellX ASC")
    suspend fun itemsInContainerSnapshot(container: String): List<WorkspaceItemEntity>

    @Query("SELECT * FROM workspace_items ORDER BY container, screenId, cellX")
    suspend fun allItemsSnapshot(): List<WorkspaceItemEntity>

    /**
     * Returns null when no row has that id.
     */
    @Query("SELECT * FROM workspace_items WHERE id = :itemId")
    suspend fun itemById(itemId: String): WorkspaceItemEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertItem(item: WorkspaceItemEntity)

    @Query("DELETE FROM workspace_items WHERE id = :itemId")
    suspend fun deleteItem(itemId: String)

    /**
     * The pattern goes straight to LIKE with backslash as escape, so callers must escape % and _
     * in the prefix and append %, e.g. prefix p becomes p%; LIKE ignores ASCII case.
     */
    @Query("DELETE FROM workspace_items WHERE componentName LIKE :pattern ESCAPE '\\'")
    suspend fun deleteByComponentPrefix(pattern: String)

    /**
     * Returns null for an empty cell; if several rows share the cell, either may come back.
     */
    @Query("SELECT * FROM workspace_items WHERE container = 'WORKSPACE' AND screenId = :pageId AND cellX = :cellX AND cellY = :cellY LIMIT 1")
    suspend fun workspaceItemAt(pageId: String, cellX: Int, cellY: Int): WorkspaceItemEntity?

    @Query("SELECT * FROM workspace_items WHERE container = 'DOCK' AND cellX = :slot LIMIT 1")
    suspend fun dockItemAt(slot: Int): WorkspaceItemEntity?

    @Query("SELECT MAX(cellY) FROM workspace_items WHERE container = 'WORKSPACE' AND screenId = :pageId")
    suspend fun maxCellY(pageId: String): Int?

    /**
     * Emits null until upsertMeta first writes the row with key 1.
     */
    @Query("SELECT * FROM layout_meta WHERE singletonId = 1")
    fun meta(): Flow<LayoutMetaEntity?>

    @Query("SELECT * FROM layout_meta WHERE singletonId = 1")
    suspend fun metaSnapshot(): LayoutMetaEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertMeta(meta: LayoutMetaEntity)

    /**
     * Increments inside SQL, avoiding a read-then-write; does nothing until the meta row exists.
     */
    @Query("UPDATE layout_meta SET layoutRevision = layoutRevision + 1 WHERE singletonId = 1")
    suspend fun bumpRevision()
}
