/*
 * Stores the launcher layout (pages, dock and workspace items, and one meta row) through a Room
 * DAO. Reads come as Flows that re-emit on change, or as one-shot suspend snapshots. Each write
 * runs inside db.withTransaction, so its reads and writes happen atomically, and most writes bump
 * the meta revision. Grid size is supplied by the caller; meta records the cols and rows in use.
 */
package com.talrolor.mobiledance.storage

import androidx.room.withTransaction
import com.talrolor.mobiledance.launcher.AppKey
import com.talrolor.mobiledance.launcher.LaunchableApp
import java.util.UUID
import kotlinx.coroutines.flow.Flow

/**
 * Layout persistence. Grid capacity (cols/rows) is passed in by the caller.
 */
class LayoutRepository(
    private val db: LauncherDatabase,
    private val dao: LayoutDao,
) {
    fun observePages(): Flow<List<WorkspacePageEntity>> = dao.pages()
    fun observeItems(pageId: String): Flow<List<WorkspaceItemEntity>> = dao.itemsForPage(pageId)
    /**
     * Dock membership is keyed by the literal container string "DOCK", the same value the write
     * paths store.
     */
    fun observeDock(): Flow<List<WorkspaceItemEntity>> = dao.itemsInContainer("DOCK")
    fun observeMeta(): Flow<LayoutMetaEntity?> = dao.meta()

    suspend fun metaSnapshot(): LayoutMetaEntity? = dao.metaSnapshot()
    suspend fun itemsSnapshot(pageId: String): List<WorkspaceItemEntity> = dao.itemsForPageSnapshot(pageId)
    suspend fun dockSnapshot(): List<WorkspaceItemEntity> = dao.itemsInContainerSnapshot("DOCK")
    suspend fun pagesSnapshot(): List<WorkspacePageEntity> = dao.pagesSnapshot()

    /** First-run seeding. Does nothing once the layout is marked initialized. */
    suspend fun ensureInitialized(apps: List<LaunchableApp>, cols: Int, rows: Int) = db.withTransaction {
        // The initialized check sits inside the same transaction as the seeding, so the check and
        // the inserts commit together.
        val meta = dao.metaSnapshot()
        if (meta?.initialized == 1) {
            // Already seeded: the existing layout is left as it is.
            return@withTransaction
        }

        // For example, cols 4 and rows 5 give 20 cells per page.
        val perPage = cols * rows
        // Seed two pages up front, even if the apps fit on page 0 alone.
        dao.upsertPage(WorkspacePageEntity("page_0", 0))
        dao.upsertPage(WorkspacePageEntity("page_1", 1))
        // The first four apps take dock slots cellX 0 to 3 on row 0.
        val dockApps = apps.take(4)
        dockApps.forEachIndexed { i, app ->
            dao.upsertItem(
                WorkspaceItemEntity(
                    itemId = UUID.randomUUID().toString(),
                    componentFlat = app.key.componentFlat,
                    userSerial = app.key.userSerial,
                    container = "DOCK",
                    pageId = null,
                    cellX = i,
                    cellY = 0,
                ),
            )
        }
        // The remaining apps are capped at two pages, and any beyond that are not placed. With
        // cols 4 and rows 5, the 26th app has i = 21, which gives page_1 with inPage 1, so it
        // lands at cellX 1, cellY 0.
        apps.drop(4).take(perPage * 2).forEachIndexed { i, app ->
            val pageIndex = i / perPage
            val inPage = i % perPage
            dao.upsertItem(
                WorkspaceItemEntity(
                    itemId = UUID.randomUUID().toString(),
                    componentFlat = app.key.componentFlat,
                    userSerial = app.key.userSerial,
                    container = "WORKSPACE",
                    pageId = "page_$pageIndex",
                    cellX = inPage % cols,
                    cellY = inPage / cols,
                ),
            )
        }
        // Meta is written last, so if any earlier insert fails the rollback leaves initialized
        // unset and seeding runs again next time; revision starts at 1.
        dao.upsertMeta(
            LayoutMetaEntity(initialized = 1, layoutRevision = 1L, gridColumns = cols, gridRows = rows, schemaVersion = 1),
        )
    }

    /**
     * Add `app` to the first empty workspace cell on `pageId`, scanning the `cols`×`rows` grid
     * row-major (y-outer, x-inner). Returns the new itemId, or null if the page is full.
     */
    suspend fun addToWorkspace(
        pageId: String,
        app: LaunchableApp,
        cols: Int,
        rows: Int,
    ): String? = db.withTransaction {
        // Each cell costs one DAO lookup, and the first empty cell wins. With cols 4 and cells
        // (0,0) and (1,0) taken, the result is (2,0).
        var freeCell: Pair<Int, Int>? = null
        for (y in 0 until rows) {
            for (x in 0 until cols) {
                if (dao.workspaceItemAt(pageId, x, y) == null) {
                    freeCell = x to y
                    break
                }
            }
            if (freeCell != null) break
        }
        // On a full page nothing is written and the revision is not bumped.
        val (cx, cy) = freeCell ?: return@withTransaction null
        val itemId = UUID.randomUUID().toString()
        dao.upsertItem(
            WorkspaceItemEntity(
                itemId = itemId,
                componentFlat = app.key.componentFlat,
                userSerial = app.key.userSerial,
                container = "WORKSPACE",
                pageId = pageId,
                cellX = cx,
                cellY = cy,
            ),
        )
        dao.bumpRevision()
        itemId
    }

    /** Relocate (drag). Swap semantics: a displaced occupant moves to the original cell. */
    suspend fun relocate(
        itemId: String,
        targetContainer: String,
        targetPageId: String?,
        targetCellX: Int,
        targetCellY: Int,
    ): Boolean = db.withTransaction {
        // This returns false only when the item does not exist.
        val item = dao.itemById(itemId) ?: return@withTransaction false
        // Dropping an item on its own cell returns true without writing or bumping the revision.
        if (item.container == targetContainer && item.pageId == targetPageId &&
            item.cellX == targetCellX && item.cellY == targetCellY
        ) {
            return@withTransaction true
        }
        // Dock occupancy is looked up by cellX alone, since the dock is a single row.
        val occupant = if (targetContainer == "DOCK") {
            dao.dockItemAt(targetCellX)
        } else {
            dao.workspaceItemAt(targetPageId ?: "", targetCellX, targetCellY)
        }
        // The occupant takes over the dragged item's old container, page and cell. When the target
        // is empty, the old cell is simply left vacant.
        if (occupant != null && occupant.itemId != itemId) {
            dao.upsertItem(occupant.copy(container = item.container, pageId = item.pageId, cellX = item.cellX, cellY = item.cellY))
        }
        dao.upsertItem(item.copy(container = targetContainer, pageId = targetPageId, cellX = targetCellX, cellY = targetCellY))
        dao.bumpRevision()
        true
    }

    /** Removes a single item and bumps the revision. */
    suspend fun removeItem(itemId: String) = db.withTransaction {
        dao.deleteItem(itemId)
        dao.bumpRevision()
    }

    /** Removes every item of an uninstalled package, then drops pages left empty. */
    suspend fun removePackage(packageName: String) {
        db.withTransaction {
            // The pattern matches every componentFlat that begins with the package name followed
            // by a slash; its _ and % are escaped so that they match only themselves.
            dao.deleteByComponentPrefix("${packageName.replace("%", "\\%").replace("_", "\\_")}/%")
            dao.bumpRevision()
        }
        // Pruning runs in its own transaction after the delete has committed.
        prunePages()
    }

    /**
     * Drop empty workspace pages, newest first. "page_0" is never deleted, even when empty.
     */
    suspend fun prunePages() = db.withTransaction {
        val pages = dao.pagesSnapshot()
        // Pages are walked from last to first, and page_0 is skipped.
        for (page in pages.reversed()) {
            if (page.pageId == "page_0") continue
            if (dao.itemsForPageSnapshot(page.pageId).isEmpty()) dao.deletePage(page.pageId)
        }
    }

    /**
     * Rows-only geometry change: updates the stored row count and bumps the revision without
     * moving any items.
     */
    suspend fun setRows(newRows: Int) = db.withTransaction {
        // Without a meta row this does nothing, and the revision is unchanged.
        val meta = dao.metaSnapshot() ?: return@withTransaction
        dao.upsertMeta(meta.copy(gridRows = newRows))
        dao.bumpRevision()
    }

    /**
     * Explicit compaction for a rows-only shrink: workspace items whose row is off-grid
     * (`cellY >= newRows`) are appended below the last used row of the last page, opening new
     * pages as needed. Atomic; bumps rev. Returns the count of items moved.
     */
    suspend fun migrateForRows(newRows: Int): Int = db.withTransaction {
        var moved = 0
        val pages = dao.pagesSnapshot()
        // Only workspace items are considered; dock items are never moved here.
        val items = dao.allItemsSnapshot().filter { it.container == "WORKSPACE" }
        // Sorting by page, row and column keeps the moved items in their previous relative order.
        val offGrid = items
            .filter { it.cellY >= newRows }
            .sortedWith(compareBy({ it.pageId }, { it.cellY }, { it.cellX }))
        if (offGrid.isNotEmpty()) {
            // Each item is appended to its recipient page at (maxY+1); a new page is opened
            // once that row is off-grid.
            var nextPageIndex = (pages.lastOrNull()?.position ?: -1) + 1
            // Pages are named page_<index>, so the recipient is the last page, and with page_0 and
            // page_2 left new pages are named page_3, page_4 and so on.
            var recipientPage = "page_${nextPageIndex - 1}"
            for (item in offGrid) {
                // maxCellY is re-queried on every pass so that the item just placed counts; an
                // empty page gives -1 and so row 0. Each item gets a fresh row of its own and
                // keeps its cellX. With newRows 4 and maxY 3, y becomes 4, which opens a new page
                // at row 0, and the next item then goes to row 1.
                val maxY = dao.maxCellY(recipientPage) ?: -1
                val y = maxY + 1
                if (y >= newRows) {
                    recipientPage = "page_$nextPageIndex"
                    dao.upsertPage(WorkspacePageEntity(recipientPage, nextPageIndex))
                    nextPageIndex++
                    // lands on the first row of the fresh page
                    dao.upsertItem(item.copy(pageId = recipientPage, cellY = 0))
                } else {
                    dao.upsertItem(item.copy(pageId = recipientPage, cellY = y))
                }
                moved += 1
            }
        }
        // Without meta, the moved items are still written, but rows and revision stay as they
        // were.
        val meta = dao.metaSnapshot() ?: return@withTransaction moved
        dao.upsertMeta(meta.copy(gridRows = newRows))
        dao.bumpRevision()
        moved
    }

    /**
     * An AppKey is built from the item's stored component string and user serial.
     */
    fun toKey(item: WorkspaceItemEntity): AppKey = AppKey(item.componentFlat, item.userSerial)
}
