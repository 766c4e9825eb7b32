/*
 * Robolectric tests for the settings screen and the repository behind it. Each test starts from a
 * reset process with the system locale, default apps and the home role held. Settings is opened by
 * clicking its label on the home screen and building the activity from the intent that click
 * recorded. Controls are then changed, and the DataStore snapshot is polled until it matches.
 * Other tests cover the language switch rebuilding both screens, and repository defaults, clamping
 * on write and read, and clearing the ball item.
 */
package com.talrolor.mobiledance

import android.view.View
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import com.talrolor.mobiledance.Launcher.home
import com.talrolor.mobiledance.settings.SettingsActivity
import com.talrolor.mobiledance.storage.LauncherSettings
import com.talrolor.mobiledance.storage.SettingsRepository
import com.talrolor.mobiledance.storage.dataStore
import com.talrolor.mobiledance.util.AppLocale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", shadows = [Launcher.RecordingLauncherApps::class])
class SettingsTest {
    /**
     * Lazy, so the repository is built on first use inside a test, after setUp has run.
     */
    private val repo by lazy { SettingsRepository(Launcher.context) }

    @Before
    fun setUp() {
        Launcher.resetProcessState()
        // Forcing the system locale keeps the English labels used by most tests valid after the
        // language test has switched to Chinese.
        AppLocale.setTag(Launcher.context, AppLocale.TAG_SYSTEM)
        Launcher.installDefaults()
        Launcher.grantHomeRole()
    }

    /**
     * Reads the current stored settings, the first value the flow emits. waitUntil calls this
     * again on each poll, because writes land asynchronously.
     */
    private fun stored() = runBlocking { repo.settings.first() }

    private fun openSettings(from: android.app.Activity): SettingsActivity {
        // The home label follows the current locale, so after a switch to Chinese the Chinese
        // label must be clicked.
        Launcher.click(from.window.decorView, if (AppLocale.currentTag(from) == AppLocale.TAG_ZH) "设置" else "Settings")
        // The click only records the started intent, so SettingsActivity is built from that same
        // intent and then idled so its asynchronously loaded values can render.
        val intent = shadowOf(from).nextStartedActivity
        val s = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
        Launcher.idle(100)
        return s
    }

    /**
     * single() fails the test when no switch, or more than one, has exactly this text.
     */
    private fun switchOf(s: SettingsActivity, text: String) = Launcher.find(s.window.decorView, Switch::class.java) { it.text == text }.single()
    private fun sliders(s: SettingsActivity) = Launcher.find(s.window.decorView, SeekBar::class.java)
    private fun spinners(s: SettingsActivity) = Launcher.find(s.window.decorView, Spinner::class.java)
    private fun slide(bar: SeekBar, progress: Int) {
        bar.progress = progress
        // Setting progress in code reports fromUser = false, so the registered listener is also
        // called directly with fromUser = true, as a drag would be.
        shadowOf(bar).onSeekBarChangeListener.onProgressChanged(bar, progress, true)
        Launcher.idle(50)
    }

    @Test
    fun settingsShowStoredValuesAndWritesReachHome() {
        // Non-default values are stored before home starts, so the screen must show stored values
        // rather than defaults.
        runBlocking { repo.setSpeed(1.5f); repo.setIconCount(10); repo.setPerformanceLock(true) }
        val home = Launcher.startHome().get()
        val s = openSettings(home)
        Launcher.waitUntil("stored values") {
            Launcher.texts(s.window.decorView).containsAll(listOf("Speed  1.50×", "Dancer size  65%", "Dancing icons  10", "Tempo (BPM)  120"))
        }
        assertEquals(listOf(20, 25, 5, 60), sliders(s).map { it.progress })
        assertTrue(switchOf(s, "Performance lock (taps don't stop the dance)").isChecked)
        assertEquals(1, spinners(s)[0].selectedItemPosition)
        // Sliders, switches and the motion drop-down store what they show.
        slide(sliders(s)[0], 30)
        slide(sliders(s)[1], 5)
        slide(sliders(s)[2], 0)
        slide(sliders(s)[3], 120)
        switchOf(s, "Show labels").performClick()
        switchOf(s, "Reduce motion (about 30 fps)").performClick()
        spinners(s)[0].setSelection(2)
        // Both conditions are the last writes to arrive, so once they hold, the whole stored
        // object can be compared.
        Launcher.waitUntil("stored") { stored().motionId == "wave" && !stored().showLabels }
        assertEquals(LauncherSettings(motionId = "wave", speed = 2f, stageScale = 0.45f, iconCount = 5, showLabels = false,
            fixedBpm = 180, performanceLock = true, reduceMotion = true), stored())
        assertTrue(Launcher.texts(s.window.decorView).contains("Speed  2.00×"))
        // Auto-play from the drop-down or the switch; picking a motion turns it off.
        Launcher.waitUntil("rendered") { org.robolectric.util.ReflectionHelpers.getField<LauncherSettings>(s, "current") == stored() }
        // Drop-down position 0 stores autoPlay = true; the Auto-play switch then mirrors it, and
        // clicking the switch clears it again.
        spinners(s)[0].setSelection(0)
        Launcher.waitUntil("auto-play") { stored().autoPlay }
        assertTrue(switchOf(s, "Auto-play").isChecked)
        switchOf(s, "Auto-play").performClick()
        Launcher.waitUntil("auto-play off") { !stored().autoPlay }
        // The home screen follows: labels hidden, the next dance uses Wave.
        val h = home(home)
        // Hidden labels keep their views and become INVISIBLE, so the check is on visibility
        // rather than on views being removed.
        Launcher.waitUntil("labels hidden") { h.pager.currentPageView()!!.iconViews().all { it.labelView.visibility == View.INVISIBLE } }
        Launcher.click(home.window.decorView, "Start")
        Launcher.idle(300)
        // Starting a dance after the change must show the name of the newly stored motion.
        assertTrue(Launcher.texts(home.window.decorView).contains("Wave"))
    }

    /** Picks a language; the screen recreates itself. */
    private fun pick(s: SettingsActivity, language: Int) = Launcher.recreating {
        val spinner = spinners(s)[1]
        spinner.setSelection(language)
        spinner.onItemSelectedListener!!.onItemSelected(spinner, null, language, 0)
    }

    @Test
    fun languageSwitchRebuildsSettingsAndHome() {
        val c = Launcher.startHome()
        val s = openSettings(c.get())
        // Language position 1 selects Chinese, as the next assertion checks; position 2 selects
        // English (see the end of the test).
        pick(s, 1)
        assertEquals(AppLocale.TAG_ZH, AppLocale.currentTag(s))
        // The settings screen rebuilds in Chinese, motion names included.
        val zh = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        Launcher.idle(100)
        Launcher.waitUntil("chinese settings") { Launcher.texts(zh.window.decorView).containsAll(listOf("设置", "速度  1.00×", "篮球")) }
        // The current language's entry carries a check mark.
        assertEquals("中文  ✓", (spinners(zh)[1].selectedView as TextView).text)
        // Home rebuilds in that language when it comes back.
        Launcher.recreating { c.pause().resume() }
        val home = c.get()
        Launcher.waitUntil("chinese home") { Launcher.texts(home.window.decorView).containsAll(listOf("应用", "设置", "开始", "退出")) }
        Launcher.click(home.window.decorView, "开始")
        Launcher.idle(200)
        assertTrue(Launcher.texts(home.window.decorView).contains("篮球"))
        Launcher.click(home.window.decorView, "停止"); Launcher.click(home.window.decorView, "停止")
        // And back to English.
        val s2 = openSettings(home)
        pick(s2, 2)
        val en = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        Launcher.idle(100)
        Launcher.waitUntil("english settings") { Launcher.texts(en.window.decorView).containsAll(listOf("Settings", "Basketball")) }
    }

    @Test
    fun repositoryDefaultsAndClamps() = runBlocking {
        assertEquals(LauncherSettings(), repo.settings.first())
        // Each setter clamps before storing: 3 becomes 2, 0.1 becomes 0.4, 99 becomes 24 and 10
        // becomes 60.
        repo.setSpeed(3f); repo.setStageScale(0.1f); repo.setIconCount(99); repo.setFixedBpm(10)
        assertEquals(listOf(2f, 0.4f, 24f, 60f), repo.settings.first().let { listOf(it.speed, it.stageScale, it.iconCount.toFloat(), it.fixedBpm.toFloat()) })
        // Values outside the ranges in the store are clamped when read.
        Launcher.context.dataStore.edit { it[floatPreferencesKey("speed")] = 0.1f; it[intPreferencesKey("iconCount")] = 2; it[intPreferencesKey("fixedBpm")] = 500 }
        // Reading clamps too: speed 0.1 becomes 0.5, 2 icons become 5, and 500 BPM becomes 180.
        assertEquals(listOf(0.5f, 5f, 180f), repo.settings.first().let { listOf(it.speed, it.iconCount.toFloat(), it.fixedBpm.toFloat()) })
        repo.setBallItemId("item-1")
        assertEquals("item-1", repo.settings.first().ballItemId)
        // Setting null removes the ball item instead of storing an empty value.
        repo.setBallItemId(null)
        assertNull(repo.settings.first().ballItemId)
        assertFalse(repo.settings.first().autoPlay)
    }
}
