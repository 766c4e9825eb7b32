package com.talrolor.mobiledance

import android.widget.TextView
import com.talrolor.mobiledance.Launcher.home
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", shadows = [Launcher.RecordingLauncherApps::class])
class HomeScreenTest {
    @Before
    fun setUp() {
        Launcher.resetProcessState()
        Launcher.installDefaults()
        Launcher.grantHomeRole()
    }

    @Test
    fun startBuildsHomeScreen() {
        val c = Launcher.startHome()
        val h = home(c.get())
        Launcher.waitUntil("dock") { h.dock.iconViews().size == 4 }
        assertEquals(4, h.dock.iconViews().size)
    }
}
