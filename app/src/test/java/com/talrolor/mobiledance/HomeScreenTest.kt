package com.talrolor.mobiledance

import android.view.View
import android.widget.TextView
import com.talrolor.mobiledance.Launcher.home
import com.talrolor.mobiledance.onboarding.SetupActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowProcess

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", shadows = [Launcher.RecordingLauncherApps::class])
class HomeScreenTest {
    @Before
    fun setUp() {
        Launcher.resetProcessState()
        Launcher.installDefaults()
    }

    @Test
    fun withoutHomeRoleStartGoesToSetup() {
        Launcher.grantHomeRole(held = false)
        val a = Robolectric.buildActivity(com.talrolor.mobiledance.home.HomeActivity::class.java).setup().get()
        assertEquals(SetupActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertTrue(a.isFinishing)
    }

    @Test
    fun firstRunSeedsLayoutAndShowsHomeScreen() {
        Launcher.grantHomeRole()
        val a = Launcher.startHome().get()
        val h = home(a)
        Launcher.waitUntil("dock") { h.dock.iconViews().size == 4 }
        // The building overlay, shown if the screen drew before seeding ended, is gone.
        assertTrue(Launcher.find(a.window.decorView, TextView::class.java) { it.text == "Setting up your home screen…" }.all { it.visibility == View.GONE })
        // Non-system apps by label: the first four in the dock, the rest on the first page.
        assertEquals(listOf("Calendar", "Camera", "Clock", "Contacts"), h.dock.iconViews().map { it.label })
        val page = h.pager.currentPageView()!!
        assertEquals(listOf("Files", "Gallery", "Maps", "Music", "Notes", "Phone", "Weather"), page.iconViews().map { it.label })
        assertEquals(0 to 1, page.cellOf(page.iconViews().first { it.label == "Notes" }.itemId))
        assertFalse(page.iconViews().any { it.label == "微信" })
        assertTrue(page.iconViews().all { it.labelView.visibility == View.VISIBLE })
        val texts = Launcher.texts(a.window.decorView)
        assertTrue(texts.containsAll(listOf("12:00", "Apps", "Settings", "Start", "Exit", "1/2")))
        assertEquals(2, h.pager.pageCount())
    }

    @Test
    fun tappingIconLaunchesAppWithItsBounds() {
        Launcher.grantHomeRole()
        val h = home(Launcher.startHome().get())
        Launcher.waitUntil("dock") { h.dock.iconViews().size == 4 }
        val icon = h.pager.currentPageView()!!.iconViews().first { it.label == "Maps" }
        icon.performClick()
        val dockIcon = h.dock.iconViews().first { it.label == "Clock" }
        dockIcon.performClick()
        assertEquals(listOf(icon.appKey!!.componentFlat, dockIcon.appKey!!.componentFlat),
            Launcher.launches().map { it.first.flattenToString() })
        assertEquals(icon.transformedBoundsInWindow(), Launcher.launches()[0].second)
    }

    @Test
    fun failedLaunchRefreshesCatalogAndTellsUser() {
        Launcher.grantHomeRole()
        val h = home(Launcher.startHome().get())
        Launcher.addApp("com.example.late", "Late")
        Launcher.RecordingLauncherApps.refuse = true
        h.pager.currentPageView()!!.iconViews().first().performClick()
        Launcher.waitUntil("catalog refresh") { h.appRepo.catalog.value.apps.any { it.label == "Late" } }
        assertEquals("This app is no longer available", Launcher.toast())
        assertTrue(Launcher.launches().isEmpty())
    }

    @Test
    fun backUndoesDrawerThenDanceThenDrag() {
        Launcher.grantHomeRole()
        val a = Launcher.startHome().get()
        val h = home(a)
        val back = { a.onBackPressedDispatcher.onBackPressed(); Launcher.idle(1000) }
        Launcher.click(a.window.decorView, "Apps")
        Launcher.idle(500)
        assertTrue(h.isDrawerOpen())
        back()
        assertFalse(h.isDrawerOpen())
        Launcher.click(a.window.decorView, "Start")
        Launcher.idle(1000)
        assertTrue(h.isDancing())
        back()
        assertFalse(h.isDancing())
        val icon = h.pager.currentPageView()!!.iconViews().first()
        h.drag.onDragStart(icon, 500f, 500f)
        assertTrue(h.drag.dragActive)
        back()
        assertFalse(h.drag.dragActive)
        assertEquals(0f, icon.translationX)
        assertFalse(a.isFinishing)
    }

    @Test
    fun exitFinishesAndEndsProcess() {
        Launcher.grantHomeRole()
        val a = Launcher.startHome().get()
        Launcher.click(a.window.decorView, "Exit")
        assertTrue(a.isFinishing)
        Launcher.idle(200)
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()))
    }
}
