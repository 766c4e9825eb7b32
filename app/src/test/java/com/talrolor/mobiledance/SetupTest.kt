/*
 * Tests onboarding when the launcher is not the default home. Building HomeActivity without the
 * role starts SetupActivity. Its button either requests the home role through RoleManager or, when
 * no role service is available, opens the system home settings. Once the role is granted, setup
 * starts HomeActivity and finishes. The back button instead launches a MAIN/HOME intent and
 * finishes.
 */
package com.talrolor.mobiledance

import android.app.Activity
import android.app.role.RoleManager
import android.content.Intent
import android.provider.Settings
import com.talrolor.mobiledance.home.HomeActivity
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

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
class SetupTest {
    @Before
    fun setUp() = Launcher.resetProcessState()

    /**
     * Asserts that home redirected to setup, then builds SetupActivity from the recorded intent,
     * as the real launch would.
     */
    private fun setupFromHome(): SetupActivity {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(SetupActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(SetupActivity::class.java, intent).setup().get()
    }

    @Test
    fun requestingTheRoleLeadsHomeOnceGranted() {
        // With the role service present but the role not held, setup must stay open.
        Launcher.grantHomeRole(held = false)
        val setup = setupFromHome()
        assertFalse(setup.isFinishing)
        Launcher.click(setup.window.decorView, "Set as default home")
        val request = shadowOf(setup).nextStartedActivityForResult
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, request.intent.action)
        assertEquals(RoleManager.ROLE_HOME, request.intent.getStringExtra(Intent.EXTRA_ROLE_NAME))
        // The system grants the role and answers the request.
        shadowOf(Launcher.context.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_HOME)
        shadowOf(setup).receiveResult(request.intent, Activity.RESULT_OK, null)
        assertEquals(HomeActivity::class.java.name, shadowOf(setup).nextStartedActivity.component!!.className)
        assertTrue(setup.isFinishing)
    }

    @Test
    fun withoutRoleServiceButtonOpensHomeSettingsAndBackGoesToOldHome() {
        Launcher.grantHomeRole(available = false, held = false)
        val setup = setupFromHome()
        Launcher.click(setup.window.decorView, "Set as default home")
        // This intent is started from the application context, not the activity, so it is read
        // from the application's shadow.
        assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(Launcher.context as android.app.Application).nextStartedActivity.action)
        Launcher.click(setup.window.decorView, "Back to my previous home screen")
        val home = shadowOf(setup).nextStartedActivity
        // The previous home is reached with a plain MAIN/HOME intent, which leaves the choice of
        // home app to the system.
        assertEquals(Intent.ACTION_MAIN, home.action)
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME))
        assertTrue(setup.isFinishing)
    }
}
