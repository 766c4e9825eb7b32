/*
 * Tests the home workspace: the paged grid, the dock, drag and drop, the long-press menu and
 * package broadcasts. start() builds HomeActivity and waits until four dock icons have drawables.
 * Helpers find icons by label across the current page and the dock, turn grid cells into window
 * coordinates, and drive long-press drags through Launcher.gesture. Layout effects are checked
 * through layoutRepo snapshots and its layout revision.
 */
package com.talrolor.mobiledance

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.provider.Settings
import android.view.ViewConfiguration
import com.talrolor.mobiledance.Launcher.center
import com.talrolor.mobiledance.Launcher.home
import com.talrolor.mobiledance.home.HomeActivity
import com.talrolor.mobiledance.home.HomeController
import com.talrolor.mobiledance.home.IconView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", shadows = [Launcher.RecordingLauncherApps::class])
class WorkspaceTest {
    private lateinit var a: HomeActivity
    private lateinit var h: HomeController

    @Before
    fun setUp() {
        Launcher.resetProcessState()
        Launcher.installDefaults()
        Launcher.grantHomeRole()
    }

    private fun start() {
        a = Launcher.startHome().get()
        h = home(a)
        // Drags and the bitmap identity checks need icons that are already laid out and loaded,
        // hence the wait for drawables.
        Launcher.waitUntil("icons") { h.dock.iconViews().size == 4 && h.dock.iconViews().all { it.imageView.drawable != null } }
    }

    private fun page() = h.pager.currentPageView()!!
    private fun icon(label: String): IconView =
        (page().iconViews() + h.dock.iconViews()).first { it.label == label }
    /**
     * Returns the icon's (x, y) cell on the current page, or null when the icon is not on it.
     */
    private fun cellOf(label: String) = page().cellOf(icon(label).itemId)
    private fun settle(what: String, cond: () -> Boolean) = Launcher.waitUntil(what, cond)

    /** The window position of the center of cell (x, y) of the current page. */
    private fun cellCenter(x: Int, y: Int): Pair<Float, Float> {
        val loc = IntArray(2); h.pager.getLocationInWindow(loc)
        val p = page()
        // The page has four columns and p.rows rows. With a 1080-px-wide page, cell x = 3 is
        // centered at 3.5 * 270 = 945 px, plus the pager's left edge.
        return loc[0] + (x + 0.5f) * p.width / 4 to loc[1] + (y + 0.5f) * p.height / p.rows
    }

    private fun drag(from: IconView, to: Pair<Float, Float>) {
        val s = center(from)
        // The path starts at the icon's center, passes 40 px right and down, and ends at the
        // target; holding 100 ms past the long-press timeout turns the press into a drag.
        Launcher.gesture(a, s, s.first + 40 to s.second + 40, to, holdMs = ViewConfiguration.getLongPressTimeout() + 100L)
    }

    @Test
    fun swipingPagesMovesPageAndIndicator() {
        start()
        val y = center(h.pager).second
        // Coordinates are in pixels of a 1080-px-wide screen; a 700-px leftward swipe turns to the
        // second page, and the indicator reads 2/2.
        Launcher.gesture(a, 900f to y, 700f to y, 400f to y, 200f to y)
        assertEquals(1, h.pager.currentPageIndex())
        assertTrue(Launcher.texts(a.window.decorView).contains("2/2"))
        Launcher.gesture(a, 200f to y, 500f to y, 900f to y)
        assertEquals(0, h.pager.currentPageIndex())
        assertTrue(Launcher.texts(a.window.decorView).contains("1/2"))
        // A short move doesn't turn the page.
        Launcher.gesture(a, 600f to y, 450f to y)
        assertEquals(0, h.pager.currentPageIndex())
    }

    @Test
    fun rowsFollowPagerHeightAndShrinkMovesOffGridItems() {
        // 21 non-system apps: 4 in the dock, 17 on the first page, the last on row 4 of 5.
        (0 until 10).forEach { Launcher.addApp("com.example.more$it", "Zz app $it") }
        start()
        // 488 dp of pager height holds 4 rows of 112 dp.
        settle("4 rows") { page().rows == 4 }
        assertEquals(4, runBlocking { h.layoutRepo.metaSnapshot()!!.gridRows })
        // The app that sat on row 4 no longer fits and is moved to the top-left cell of a new
        // second page.
        val moved = runBlocking { h.layoutRepo.itemsSnapshot("page_1") }
        assertEquals(1, moved.size)
        assertEquals(0 to 0, moved.single().cellX to moved.single().cellY)
        // No item on the first page stays on a row that no longer exists.
        assertTrue(runBlocking { h.layoutRepo.itemsSnapshot("page_0") }.all { it.cellY < 4 })
    }

    @Test
    fun dragAndDropMovesSwapsDocksAndRemoves() {
        start()
        // Onto an occupied cell: the two swap.
        val files = cellOf("Files"); val gallery = cellOf("Gallery")
        drag(icon("Files"), cellCenter(gallery!!.first, gallery.second))
        settle("swap") { cellOf("Files") == gallery && cellOf("Gallery") == files }
        // After the drop, the dragged view's temporary offset is reset.
        assertEquals(0f, icon("Files").translationX)
        // Onto an empty cell.
        drag(icon("Maps"), cellCenter(3, 3))
        settle("move") { cellOf("Maps") == (3 to 3) }
        // Onto a dock slot: the occupant takes the icon's cell.
        val notes = cellOf("Notes")
        // Dropping on Calendar, which sits in dock slot 0, puts Notes in that slot and moves
        // Calendar into Notes's old cell.
        drag(icon("Notes"), center(icon("Calendar")))
        settle("dock") { h.dock.viewAtSlot(0)?.label == "Notes" && cellOf("Calendar") == notes }
        // Where it was: nothing is written.
        val rev = runBlocking { h.layoutRepo.metaSnapshot()!!.layoutRevision }
        drag(icon("Phone"), center(icon("Phone")))
        Launcher.idle(200)
        // A drop back on the starting cell must not bump the layout revision, meaning nothing was
        // written.
        assertEquals(rev, runBlocking { h.layoutRepo.metaSnapshot()!!.layoutRevision })
        // The remove zone shows during a drag; a drop there removes the icon and prunes the empty
        // second page.
        drag(icon("Weather"), zoneCenter())
        settle("removed") { page().iconViews().none { it.label == "Weather" } && h.pager.pageCount() == 1 }
        assertTrue(Launcher.texts(a.window.decorView).contains("1/1"))
    }

    /** Where the remove zone shows while dragging: centered below the top inset. */
    private fun zoneCenter(): Pair<Float, Float> {
        // The zone is shown only long enough to measure its center, then hidden again, so the drag
        // finds it in its usual state.
        h.showRemoveZone(true); Launcher.idle(32)
        val c = center(h.removeZone)
        h.showRemoveZone(false); Launcher.idle(16)
        return c
    }

    @Test
    fun longPressMenuRemovesOrOpensSystemScreens() {
        start()
        val maps = icon("Maps")
        // The package name is the part of the flattened component before '/'.
        val pkg = maps.appKey!!.componentFlat.substringBefore('/')
        val c = center(maps)
        Launcher.gesture(a, c, holdMs = ViewConfiguration.getLongPressTimeout() + 100L)
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        assertEquals(listOf("Remove", "App info", "Uninstall"), (0 until popup.menu.size()).map { popup.menu.getItem(it).title.toString() })
        // Menu item ids 1, 2 and 3 are Remove, App info and Uninstall. Remove is clicked last, so
        // the other two items are tried while the icon still exists.
        val click = { id: Int -> shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(id)) }
        click(2)
        val info = shadowOf(a).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.action)
        assertEquals(Uri.parse("package:$pkg"), info.data)
        click(3)
        val delete = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_DELETE to Uri.parse("package:$pkg"), delete.action to delete.data)
        click(1)
        settle("removed") { page().iconViews().none { it.label == "Maps" } }
        // A system app offers no Uninstall.
        h.addFromDrawer(h.appRepo.catalog.value.apps.first { it.isSystem })
        settle("added") { page().iconViews().any { it.label == "微信" } }
        h.drag.onLongPressMenu(icon("微信"))
        val sys = ShadowPopupMenu.getLatestPopupMenu()
        assertEquals(listOf("Remove", "App info"), (0 until sys.menu.size()).map { sys.menu.getItem(it).title.toString() })
    }

    @Test
    fun packageEventsUpdateLayoutCatalogAndIcons() {
        start()
        val broadcast = { action: String, pkg: String ->
            a.sendBroadcast(Intent(action, Uri.parse("package:$pkg")).setPackage(a.packageName)); Launcher.idle(16)
        }
        // A removed package leaves the layout; the empty second page is pruned.
        val weather = icon("Weather").appKey!!.componentFlat.substringBefore('/')
        broadcast(Intent.ACTION_PACKAGE_REMOVED, weather)
        settle("removed") { page().iconViews().none { it.label == "Weather" } && h.pager.pageCount() == 1 }
        // An added package shows in the catalog.
        Launcher.addApp("com.example.added", "Added")
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.added")
        settle("catalog") { h.appRepo.catalog.value.apps.any { it.label == "Added" } }
        // An updated package's icon is loaded again, the others are kept.
        val bitmap = { label: String -> (icon(label).imageView.drawable as BitmapDrawable).bitmap }
        val mapsIcon = bitmap("Maps")
        val filesIcon = bitmap("Files")
        // Maps is re-registered with a new update value while the broadcast names another package,
        // so only Maps gets a new bitmap and Files keeps the same instance.
        Launcher.addApp(icon("Maps").appKey!!.componentFlat.substringBefore('/'), "Maps", updated = 99L)
        broadcast(Intent.ACTION_PACKAGE_CHANGED, "com.example.any")
        settle("icon reloaded") { bitmap("Maps") !== mapsIcon }
        assertSame(filesIcon, bitmap("Files"))
        // The drawer's Refresh reloads every icon.
        Launcher.click(a.window.decorView, "Apps")
        Launcher.idle(300)
        Launcher.click(a.window.decorView, "Refresh")
        // Refresh replaces every bitmap, including ones whose apps did not change.
        settle("all reloaded") { bitmap("Files") !== filesIcon }
        // The removed Weather app stays off the page after a full refresh.
        assertNull(page().iconViews().firstOrNull { it.label == "Weather" })
    }
}
