/*
 * Tests update checking against a local ReleaseServer stub that serves one release tag and a
 * 300,000-byte APK. serve points the process at the stub's API URL, and home screens started
 * afterwards check for updates on their own. A newer tag lights the top-bar badge and shows a
 * toast once per process. The settings screen fetches the release, downloads it into the cache,
 * reuses or cancels downloads, and hands the file to the installer through a FileProvider URI.
 * Version parsing and comparison are checked directly.
 */
package com.talrolor.mobiledance

import android.content.Intent
import android.view.View
import com.talrolor.mobiledance.Launcher.home
import com.talrolor.mobiledance.home.HomeController
import com.talrolor.mobiledance.settings.SettingsActivity
import com.talrolor.mobiledance.update.UpdateManager
import com.talrolor.stubs.ReleaseServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", shadows = [Launcher.RecordingLauncherApps::class])
class UpdateTest {
    /**
     * Bytes cycle through 0..250, so a truncated or misordered download fails the byte-for-byte
     * comparison.
     */
    private val apk = File.createTempFile("mobiledance", ".apk").apply { writeBytes(ByteArray(300_000) { (it % 251).toByte() }) }
    private var server: ReleaseServer? = null

    @Before
    fun setUp() {
        Launcher.installDefaults()
        Launcher.grantHomeRole()
        // The static field outlives each test in the same JVM; clearing it lets the first home
        // screen of every test toast again.
        ReflectionHelpers.setStaticField(HomeController::class.java, "lastUpdateToastTag", null)
    }

    @After
    fun tearDown() { server?.close() }

    private fun serve(tag: String) {
        server = ReleaseServer(tag, "MobileDance $tag", "Faster dances", apk)
        // Process state is reset with the stub's URL so the update check queries this server; the
        // server must exist before the reset.
        Launcher.resetProcessState(server!!.apiUrl)
    }

    private fun badge(h: HomeController): View = ReflectionHelpers.getField(h.topBar, "updateBadge")

    /** A home screen five seconds after start, once its update check has come back. */
    private fun homeAfterCheck(newer: Boolean = false): HomeController {
        val h = home(Launcher.startHome().get())
        // Advances the main looper five seconds of virtual time so the home screen's update check
        // starts.
        Launcher.idle(5_000)
        // The check runs off the main thread against this machine.
        if (newer) Launcher.waitUntil("badge") { badge(h).visibility == View.VISIBLE }
        // The response arrives on a real background thread, so short real sleeps alternate with
        // idling (about 300 ms of wall time) to let its result be posted and applied.
        repeat(30) { Thread.sleep(10); Launcher.idle(20) }
        return h
    }

    @Test
    fun newerReleaseLightsBadgeAndToastsOnce() {
        serve("v1.2.0")
        val h = homeAfterCheck(newer = true)
        assertEquals(View.VISIBLE, badge(h).visibility)
        assertEquals("New version v1.2.0 is available", Launcher.toast())
        // Opening Settings clears the badge.
        Launcher.click(h.topBar, "Settings")
        // Opening Settings hides the badge entirely (GONE).
        assertEquals(View.GONE, badge(h).visibility)
        // A second home screen shows the badge but not the toast again.
        ShadowToast.reset()
        val again = homeAfterCheck(newer = true)
        assertEquals(View.VISIBLE, badge(again).visibility)
        // The second home screen finds the same tag already toasted, so only the badge appears.
        assertNull(Launcher.toast())
    }

    @Test
    fun sameVersionOrNoServerShowsNothing() {
        serve("v1.0.0")
        // v1.0.0 equals currentVersion(), which is not newer, so nothing shows.
        assertEquals(View.GONE, badge(homeAfterCheck()).visibility)
        server!!.close(); server = null
        // Resetting without a URL checks with no stub server behind it; the failed check must
        // leave the badge hidden and show no toast.
        Launcher.resetProcessState()
        assertEquals(View.GONE, badge(homeAfterCheck()).visibility)
        assertNull(Launcher.toast())
    }

    @Test
    fun settingsChecksDownloadsAndInstalls() {
        serve("v1.2.0")
        val s = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        Launcher.idle(100)
        Launcher.click(s.window.decorView, "Check for updates")
        Launcher.waitUntil("release") { Launcher.texts(s.window.decorView).any { it.startsWith("MobileDance v1.2.0 · ") && it.endsWith("Faster dances") } }
        Launcher.click(s.window.decorView, "Download")
        Launcher.waitUntil("downloaded") { Launcher.texts(s.window.decorView).contains("Install") }
        // Downloads are saved as updates/update-<tag>.apk under the cache directory.
        val file = File(s.cacheDir, "updates/update-v1.2.0.apk")
        assertArrayEquals(apk.readBytes(), file.readBytes())
        assertEquals(1, server!!.downloads.get())
        Launcher.click(s.window.decorView, "Install")
        val install = shadowOf(s).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The install intent uses a content URI from the app's FileProvider, and the
        // read-permission flag lets the installer open it.
        assertEquals("content://com.talrolor.mobiledance.fileprovider/updates/update-v1.2.0.apk", install.data.toString())
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The same file is not fetched again.
        val um = UpdateManager(s)
        val release = runBlocking { um.fetchLatest() }!!
        // The file already on disk is returned without a second request, so the server's counter
        // stays at 1.
        assertEquals(file, runBlocking { um.downloadApk(release) })
        assertEquals(1, server!!.downloads.get())
        // A cancelled download leaves no file.
        file.delete()
        // Cancelling from the first progress callback makes downloadApk return null and leaves no
        // partial file.
        assertNull(runBlocking { um.downloadApk(release, onProgress = { _, _ -> um.cancelDownload() }) })
        assertFalse(file.exists())
        // The project page and website open in the browser.
        Launcher.click(s.window.decorView, "Project page")
        assertEquals(UpdateManager.REPO_URL, shadowOf(s).nextStartedActivity.dataString)
    }

    @Test
    fun versionRules() {
        val um = UpdateManager(Launcher.context)
        // A leading v is dropped and missing parts become 0; surrounding spaces and a -suffix are
        // ignored.
        assertArrayEquals(intArrayOf(1, 2, 0), um.parseVersion("v1.2"))
        assertArrayEquals(intArrayOf(2, 0, 3), um.parseVersion(" 2.0.3-beta1 "))
        // Parts compare as numbers, so 10 beats 9, and equal versions are not newer.
        assertTrue(um.isNewer("v1.10.0", "1.9.9"))
        assertFalse(um.isNewer("v1.0", "1.0.0"))
        assertFalse(um.isNewer("0.9.9", "1.0.0"))
        assertEquals("1.0.0", um.currentVersion())
    }
}
