package com.talrolor.mobiledance

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import com.talrolor.mobiledance.Launcher.home
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command: runs the launcher on Robolectric as the phone would once the user picked it
 * as home, prints what the screen shows and saves a screenshot to target/home-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", shadows = [Launcher.RecordingLauncherApps::class])
class LauncherStart {
    @Test
    fun start() {
        Launcher.resetProcessState()
        Launcher.installDefaults()
        Launcher.grantHomeRole()
        val activity = Launcher.startHome().get()
        val h = home(activity)
        Launcher.waitUntil("icons drawn") {
            h.dock.iconViews().size == 4 && h.pager.allPageViews().all { p -> p.iconViews().all { it.imageView.drawable != null } }
        }
        Launcher.idle(100)
        val root = activity.window.decorView
        println("== Top bar: " + Launcher.find(h.topBar, TextView::class.java) { it.isShown && it.text.isNotEmpty() }.joinToString(" | ") { it.text })
        println("== Page indicator: " + Launcher.find(root, TextView::class.java) { it.text.matches(Regex("\\d+/\\d+")) }.single().text)
        for ((i, page) in h.pager.allPageViews().withIndex()) {
            println("== Page ${i + 1} (${page.pageId}): " + page.iconViews().joinToString(", ") { "${it.label} ${page.cellOf(it.itemId)}" })
        }
        println("== Dock: " + h.dock.iconViews().joinToString(", ") { it.label })
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        val file = File("target/home-screen.png")
        file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== Screenshot: ${file.absolutePath} (${shot.width}x${shot.height})")
        assertTrue(file.length() > 0)
    }
}
