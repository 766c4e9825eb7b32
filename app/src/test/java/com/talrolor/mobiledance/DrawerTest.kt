package com.talrolor.mobiledance

import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.talrolor.mobiledance.Launcher.home
import com.talrolor.mobiledance.home.HomeActivity
import com.talrolor.mobiledance.home.HomeController
import com.talrolor.mobiledance.launcher.LaunchableApp
import com.talrolor.mobiledance.util.PinyinIndex
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", shadows = [Launcher.RecordingLauncherApps::class])
class DrawerTest {
    private lateinit var a: HomeActivity
    private lateinit var h: HomeController

    @Before
    fun setUp() {
        Launcher.resetProcessState()
        Launcher.installDefaults()
        Launcher.grantHomeRole()
        a = Launcher.startHome().get()
        h = home(a)
        Launcher.waitUntil("home icons") { (h.pager.currentPageView()!!.iconViews() + h.dock.iconViews()).all { it.imageView.drawable != null } }
    }

    private fun openDrawer() {
        Launcher.click(a.window.decorView, "Apps")
        Launcher.idle(400)
    }

    private fun rows(): List<LinearLayout> {
        val rv = Launcher.find(h.drawer, RecyclerView::class.java).single()
        return (0 until rv.childCount).map { rv.getChildAt(it) as LinearLayout }
    }

    /** The labels the drawer lists, once its rows show them. */
    private fun labels(): List<String> {
        val rv = Launcher.find(h.drawer, RecyclerView::class.java).single()
        @Suppress("UNCHECKED_CAST")
        val listed = (rv.adapter as ListAdapter<LaunchableApp, *>).currentList.map { it.label }
        // The visible rows show a run of that list, in its order.
        Launcher.waitUntil("rows") { java.util.Collections.indexOfSubList(listed, rows().map { (it.getChildAt(1) as TextView).text.toString() }) >= 0 }
        return listed
    }

    private fun search(q: String) {
        Launcher.find(h.drawer, EditText::class.java).single().setText(q)
        // The list is diffed off the main thread.
        repeat(5) { Thread.sleep(20); Launcher.idle(50) }
    }

    @Test
    fun appsButtonRefreshesAndListsEveryApp() {
        Launcher.addApp("com.example.new", "Another")
        openDrawer()
        assertTrue(h.isDrawerOpen())
        // The panel takes three quarters of the screen from the first open on.
        assertEquals((h.drawer.height * 0.75f).toInt(), h.drawer.getChildAt(0).height)
        Launcher.waitUntil("refreshed list") { h.appRepo.catalog.value.apps.any { it.label == "Another" } }
        Launcher.idle(300)
        assertEquals(h.appRepo.catalog.value.apps.map { it.label }, labels())
        assertEquals(listOf("Another", "Calendar", "Camera"), labels().take(3))
        Launcher.waitUntil("icons") { rows().all { (it.getChildAt(0) as ImageView).drawable != null } }
    }

    @Test
    fun searchNarrowsByLabelPinyinAndInitials() {
        openDrawer()
        search("cAm")
        assertEquals(listOf("Camera"), labels())
        search("weixin")
        assertEquals(listOf("微信"), labels())
        search("WX")
        assertEquals(listOf("微信"), labels())
        search("")
        assertEquals(12, labels().size)
    }

    @Test
    fun tapLaunchesAndLongPressAddsToCurrentPage() {
        openDrawer()
        rows().first { (it.getChildAt(1) as TextView).text == "Maps" }.performClick()
        assertEquals("com.example.app6", Launcher.launches().single().first.packageName)
        val page = h.pager.currentPageView()!!
        val before = page.iconViews().size
        val camera = rows().first { (it.getChildAt(1) as TextView).text == "Camera" }
        camera.performLongClick()
        Launcher.waitUntil("added") { page.iconViews().size == before + 1 }
        assertEquals("Added to the home screen", Launcher.toast())
        // The new icon takes the first free cell of the 4 x 4 page: (3, 1).
        assertEquals(3 to 1, page.cellOf(page.iconViews().last { it.label == "Camera" }.itemId))
        repeat(16 - before - 1) { camera.performLongClick(); Launcher.idle(50) }
        Launcher.waitUntil("full") { page.iconViews().size == 16 }
        camera.performLongClick()
        Launcher.waitUntil("page full toast") { Launcher.toast() == "This page is full" }
    }

    @Test
    fun closeOutsideTapAndBackCloseIt() {
        openDrawer()
        Launcher.click(h.drawer, "Close")
        Launcher.idle(300)
        assertFalse(h.isDrawerOpen())
        openDrawer()
        Launcher.gesture(a, 540f to 100f)
        assertFalse(h.isDrawerOpen())
        openDrawer()
        a.onBackPressedDispatcher.onBackPressed()
        Launcher.idle(300)
        assertFalse(h.isDrawerOpen())
        assertFalse(a.isFinishing)
    }

    @Test
    fun pinyinIndexRules() {
        assertEquals(PinyinIndex.Entry("weixin", "wx"), PinyinIndex.forLabel("微信"))
        // Tone marks go, ü is written v.
        assertEquals("lv", PinyinIndex.forLabel("绿").pinyin)
        assertEquals("nvhai", PinyinIndex.forLabel("女孩").pinyin)
        // Digits and punctuation are dropped; mixed text keeps its words.
        assertEquals(PinyinIndex.Entry("jumpxiangji", "jxj"), PinyinIndex.forLabel("Jump 2! 相机"))
        assertEquals(PinyinIndex.Entry("", ""), PinyinIndex.forLabel("123 ..."))
    }
}
