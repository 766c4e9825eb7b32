package com.talrolor.mobiledance

import android.content.ContextWrapper
import android.content.Intent
import android.content.res.AssetManager
import android.content.res.Resources
import android.view.View
import com.talrolor.mobiledance.Launcher.home
import com.talrolor.mobiledance.dance.DanceController
import com.talrolor.mobiledance.dance.MotionAssetRepository
import com.talrolor.mobiledance.home.HomeActivity
import com.talrolor.mobiledance.home.HomeController
import com.talrolor.mobiledance.home.IconView
import com.talrolor.mobiledance.storage.SettingsRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", shadows = [Launcher.RecordingLauncherApps::class])
class DanceTest {
    private lateinit var c: org.robolectric.android.controller.ActivityController<HomeActivity>
    private lateinit var a: HomeActivity
    private lateinit var h: HomeController
    private val repo by lazy { SettingsRepository(Launcher.context) }

    @Before
    fun setUp() {
        Launcher.resetProcessState()
        Launcher.installDefaults()
        Launcher.grantHomeRole()
    }

    private fun start(settings: suspend SettingsRepository.() -> Unit = {}) {
        runBlocking { repo.settings() }
        c = Launcher.startHome()
        a = c.get()
        h = home(a)
        sync()
    }

    /** Waits until the home screen has collected the stored settings. */
    private fun sync() = Launcher.waitUntil("settings") { h.settings == stored() }

    private fun root() = a.window.decorView
    private fun icons() = h.pager.currentPageView()!!.iconViews().toList()
    private fun poses() = icons().map { listOf(it.translationX, it.translationY, it.rotation, it.scaleX) }
    private fun moved() = icons().filter { it.translationX != 0f || it.translationY != 0f }
    private fun atHome() = icons().all { it.translationX == 0f && it.translationY == 0f && it.rotation == 0f && it.scaleX == 1f && it.alpha == 1f }
    private fun dance(ms: Long = 800) { Launcher.click(root(), "Start"); Launcher.idle(ms) }
    private fun stored() = runBlocking { repo.settings.first() }
    private fun session(): Any = ReflectionHelpers.getField(h.danceController, "session")
    private fun clipTime(): Float = ReflectionHelpers.getField(h.danceController, "clipTime")

    @Test
    fun startSendsPageIconsDancingAndSwitchesTopBar() {
        start()
        val cells = icons().map { it.left to it.top }
        dance()
        assertTrue(h.isDancing())
        // Basketball dances with every icon of the page: six body icons and the ball.
        assertEquals(7, moved().size)
        assertEquals(cells, icons().map { it.left to it.top })
        val texts = Launcher.texts(root())
        assertTrue(texts.containsAll(listOf("Basketball", "Next", "1.0×", "Pause", "Stop")))
        assertFalse(texts.contains("Start"))
        // The preview card shows the clip's name over its stick figure.
        assertEquals(2, texts.count { it == "Basketball" })
        val before = poses()
        Launcher.idle(300)
        assertNotEquals(before, poses())
    }

    @Test
    fun startRefusesWithoutStageClipOrIcons() {
        start()
        // Five icons: too few for a clip with a ball, enough for one without.
        runBlocking { icons().take(2).forEach { h.layoutRepo.removeItem(it.itemId) } }
        Launcher.waitUntil("removed") { icons().size == 5 }
        Launcher.idle(50)
        dance()
        assertEquals("At least 6 icons on this page are needed to dance", Launcher.toast())
        assertFalse(h.isDancing())
        runBlocking { repo.setMotionId("wave") }
        sync()
        dance()
        assertEquals(5, moved().size)
        // Assets without the clips: the motion can't load.
        val noAssets = object : ContextWrapper(a) {
            override fun getAssets(): AssetManager = Resources.getSystem().assets
        }
        var toast = ""
        DanceController({ h.settings }, MotionAssetRepository(noAssets), { h.pager.currentPageView() }, { 1080 to 1464 },
            { _, _ -> }, {}, {}, {}, { toast = it }, "", "unavailable", { "" }).start()
        assertEquals("unavailable", toast)
        // Before the first layout there is no stage.
        val early = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home(early).danceController!!.start()
        assertEquals("The home screen isn't ready yet", Launcher.toast())
    }

    @Test
    fun pauseNextSpeedAndStop() {
        start()
        dance()
        Launcher.click(root(), "Pause")
        val frozen = poses()
        Launcher.idle(300)
        assertEquals(frozen, poses())
        Launcher.click(root(), "Resume")
        Launcher.idle(300)
        assertNotEquals(frozen, poses())
        // Next moves on through the catalog and stores the choice.
        Launcher.click(root(), "Next")
        Launcher.idle(100)
        assertTrue(Launcher.texts(root()).contains("Wave"))
        Launcher.waitUntil("stored motion") { stored().motionId == "wave" }
        // The speed button steps and stores the speed.
        val steps = listOf("1.3×" to 1.25f, "1.5×" to 1.5f, "2.0×" to 2f, "0.5×" to 0.5f, "0.8×" to 0.75f, "1.0×" to 1f)
        var label = "1.0×"
        for ((text, speed) in steps) {
            Launcher.click(root(), label)
            Launcher.waitUntil("speed $speed") { stored().speed == speed && Launcher.texts(root()).contains(text) }
            label = text
        }
        // Stop eases the icons home; pressed again while they return, it snaps them.
        Launcher.click(root(), "Stop")
        Launcher.idle(100)
        assertTrue(h.isDancing() && moved().isNotEmpty())
        Launcher.click(root(), "Stop")
        assertFalse(h.isDancing())
        assertTrue(atHome())
        dance()
        Launcher.click(root(), "Stop")
        Launcher.idle(600)
        assertFalse(h.isDancing())
        assertTrue(atHome())
        assertTrue(Launcher.texts(root()).contains("Start"))
    }

    @Test
    fun tappingIconPutsEveryIconBackAndLaunchesUnlessLocked() {
        start()
        dance()
        val icon = icons().first()
        icon.performClick()
        assertFalse(h.isDancing())
        assertTrue(atHome())
        assertEquals(icon.appKey!!.componentFlat, Launcher.launches().single().first.flattenToString())
        runBlocking { repo.setPerformanceLock(true) }
        sync()
        dance()
        icons().first().performClick()
        assertTrue(h.isDancing())
        assertEquals(1, Launcher.launches().size)
    }

    @Test
    fun pageChangeDrawerAndLeavingPutIconsBack() {
        start()
        dance()
        h.pager.snapToPage(1)
        assertFalse(h.isDancing())
        h.pager.snapToPage(0)
        Launcher.idle(50)
        dance()
        h.openDrawer()
        assertFalse(h.isDancing())
        assertTrue(atHome())
        h.closeDrawer()
        Launcher.idle(300)
        dance()
        h.onPause()
        assertFalse(h.isDancing())
        assertTrue(atHome())
        // The home button brings the screen back to normal too.
        dance()
        c.newIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME))
        assertFalse(h.isDancing())
    }

    @Test
    fun autoPlayMovesToNextClipAtClipEndWithoutRestart() {
        start { setAutoPlay(true) }
        dance(200)
        assertTrue(Launcher.texts(root()).contains("Basketball"))
        // Basketball lasts one second of clip time; at 120 BPM against its 100 it runs 1.2x.
        Launcher.idle(1500)
        assertTrue(h.isDancing())
        assertTrue(Launcher.texts(root()).contains("Wave"))
        assertEquals(7, moved().size)
        // Auto-play doesn't store the clip it moves to.
        assertEquals("basketball", stored().motionId)
    }

    @Test
    fun fixedBpmScalesTempoAgainstClipReference() {
        start { setMotionId("sway"); setFixedBpm(150) }
        dance(700)
        val t0 = clipTime()
        Launcher.idle(510)
        // Sway's reference is 120 BPM: 150 runs it 1.25x.
        assertEquals(0.51f * 1.25f, clipTime() - t0, 0.03f)
    }

    @Test
    fun reduceMotionDrawsAboutThirtyFramesASecond() {
        start { setMotionId("sway"); setReduceMotion(true) }
        dance(700)
        var changes = 0
        var last = poses()
        repeat(60) {
            Launcher.idle(Launcher.FRAME_MS)
            if (poses() != last) changes++
            last = poses()
        }
        assertTrue("$changes frames", changes in 25..35)
    }

    @Test
    fun iconCountAndStageScaleShapeTheFigure() {
        start { setMotionId("wave"); setIconCount(5); setStageScale(0.4f) }
        dance()
        assertEquals(5, moved().size)
        val spread = { val ys = icons().map { it.top + it.translationY }; ys.max() - ys.min() }
        val small = spread()
        Launcher.click(root(), "Stop"); Launcher.click(root(), "Stop")
        runBlocking { repo.setStageScale(0.85f) }
        sync()
        dance()
        assertTrue("$small < ${spread()}", spread() > small * 1.5f)
    }

    @Test
    fun ballIsStoredItemOrLastIconAndFadesOutOfTaps() {
        start()
        dance()
        val ball: IconView = ReflectionHelpers.getField(session(), "ballView")
        val sorted = icons().sortedWith(compareBy({ it.top }, { it.left }))
        assertEquals(sorted.last(), ball)
        Launcher.click(root(), "Stop"); Launcher.click(root(), "Stop")
        runBlocking { repo.setBallItemId(sorted.first().itemId) }
        sync()
        dance()
        val chosen: IconView = ReflectionHelpers.getField(session(), "ballView")
        assertEquals(sorted.first(), chosen)
        // Behind the legs the ball is nearly transparent and takes no taps.
        Launcher.waitUntil("faded ball") { chosen.alpha < 0.3f }
        assertTrue(chosen.interactionBlocked)
        assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS, chosen.importantForAccessibility)
        chosen.performClick()
        assertTrue(h.isDancing())
        Launcher.waitUntil("visible ball") { chosen.alpha > 0.9f }
        assertFalse(chosen.interactionBlocked)
    }
}
