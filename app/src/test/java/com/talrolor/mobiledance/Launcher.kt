package com.talrolor.mobiledance

import android.app.role.RoleManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherActivityInfoInternal
import android.content.pm.LauncherApps
import android.content.pm.PackageInfo
import android.graphics.Rect
import android.os.Bundle
import android.os.Looper
import android.os.Process
import android.os.UserHandle
import android.view.View
import android.view.ViewGroup
import androidx.datastore.preferences.core.edit
import com.talrolor.mobiledance.home.HomeActivity
import com.talrolor.mobiledance.home.HomeController
import com.talrolor.mobiledance.storage.dataStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLauncherApps
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.time.Duration

/**
 * Plays the system's part for the launcher: installed apps in LauncherApps and the package
 * manager, the HOME role, and the main looper. Tests and the start command share it.
 */
object Launcher {
    const val FRAME_MS = 17L
    val context: Context get() = RuntimeEnvironment.getApplication()
    val launcherApps: LauncherApps get() = context.getSystemService(LauncherApps::class.java)!!
    val user: UserHandle get() = Process.myUserHandle()

    /** A handful of apps, the last one a system app, as a phone would list them. */
    val DEFAULT_APPS = listOf(
        "Calendar", "Camera", "Clock", "Contacts", "Files", "Gallery", "Maps", "Music",
        "Notes", "Phone", "Weather", "微信",
    )

    fun addApp(pkg: String, label: String, system: Boolean = false, updated: Long = 1L): ComponentName {
        val ai = ApplicationInfo().apply {
            packageName = pkg
            flags = if (system) ApplicationInfo.FLAG_SYSTEM else 0
        }
        val act = ActivityInfo().apply {
            packageName = pkg; name = "$pkg.Main"; applicationInfo = ai
            nonLocalizedLabel = label; exported = true
        }
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg; applicationInfo = ai; lastUpdateTime = updated; activities = arrayOf(act)
        })
        val info = ReflectionHelpers.callConstructor(
            LauncherActivityInfo::class.java,
            ClassParameter.from(Context::class.java, context),
            ClassParameter.from(LauncherActivityInfoInternal::class.java, LauncherActivityInfoInternal(act, android.content.pm.IncrementalStatesInfo(false, 1f, 0L), user)),
        )
        shadowOf(launcherApps).addActivity(user, info)
        return ComponentName(pkg, "$pkg.Main")
    }

    fun installDefaults() {
        DEFAULT_APPS.forEachIndexed { i, label ->
            addApp("com.example.app$i", label, system = i == DEFAULT_APPS.size - 1)
        }
    }

    fun grantHomeRole(available: Boolean = true, held: Boolean = true) {
        val role = shadowOf(context.getSystemService(RoleManager::class.java))
        if (available) role.addAvailableRole(RoleManager.ROLE_HOME)
        if (held) role.addHeldRole(RoleManager.ROLE_HOME)
    }

    /** Clears the process-wide settings store and points the update check at this machine. */
    fun resetProcessState(updateApi: String = "http://127.0.0.1:9/none") {
        System.setProperty("mobiledance.update.api", updateApi)
        RecordingLauncherApps.launches.clear()
        RecordingLauncherApps.refuse = false
        // Frames come only as the clock advances, one every 17 ms, as on a 60 Hz screen.
        org.robolectric.shadows.ShadowChoreographer.setPaused(true)
        org.robolectric.shadows.ShadowChoreographer.setFrameDelay(Duration.ofMillis(FRAME_MS))
        runBlocking { context.dataStore.edit { it.clear() } }
    }

    /** Runs the main looper for [ms] of clock time, frame by frame. */
    fun idle(ms: Long = 0) {
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()
        for (t in 0 until ms step FRAME_MS) looper.idleFor(Duration.ofMillis(minOf(FRAME_MS, ms - t)))
    }

    /** Runs [block], which recreates an activity: Robolectric needs its frames to come at once. */
    fun recreating(block: () -> Unit) {
        org.robolectric.shadows.ShadowChoreographer.setPaused(false)
        block()
        repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MS)) }
        org.robolectric.shadows.ShadowChoreographer.setPaused(true)
    }

    /** Runs the main looper, giving background work time, until [done] holds. */
    fun waitUntil(what: String = "condition", done: () -> Boolean) {
        repeat(1000) {
            idle(FRAME_MS)
            if (done()) return
            Thread.sleep(10)
        }
        fail("timed out waiting for $what")
    }

    fun startHome(): ActivityController<HomeActivity> {
        val c = Robolectric.buildActivity(HomeActivity::class.java).setup()
        // Seeded, laid out, and rebuilt for the row count the pager height gives.
        waitUntil("seeded layout") {
            val h = home(c.get())
            val page = h.pager.currentPageView()
            page != null && !h.rowsBusy && page.rows == h.currentRows &&
                page.iconViews().let { it.isNotEmpty() && it.all { v -> v.width > 0 } }
        }
        return c
    }

    fun home(a: HomeActivity): HomeController = ReflectionHelpers.getField(a, "home")

    fun <T : View> find(root: View, type: Class<T>, match: (T) -> Boolean = { true }): List<T> {
        val out = ArrayList<T>()
        fun walk(v: View) {
            if (type.isInstance(v) && match(type.cast(v)!!)) out.add(type.cast(v)!!)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return out
    }

    /** Records launches and refuses those of activities LauncherApps does not list. */
    @Implements(LauncherApps::class)
    class RecordingLauncherApps : ShadowLauncherApps() {
        @Implementation
        protected fun startMainActivity(component: ComponentName, user: UserHandle, sourceBounds: Rect?, opts: Bundle?) {
            if (refuse || getActivityList(component.packageName, user).none { it.componentName == component }) {
                throw android.content.ActivityNotFoundException(component.flattenToString())
            }
            launches.add(component to sourceBounds)
        }

        companion object {
            val launches = ArrayList<Pair<ComponentName, Rect?>>()
            var refuse = false
        }
    }

    fun launches() = RecordingLauncherApps.launches

    /** The visible control of [root] showing [text], clicked. */
    fun click(root: View, text: String) {
        find(root, android.widget.TextView::class.java) { it.isShown && it.text.toString() == text }.single().performClick()
        idle(FRAME_MS)
    }

    fun texts(root: View): List<String> =
        find(root, android.widget.TextView::class.java) { it.isShown }.map { it.text.toString() }

    /** Sends one touch gesture to [a]'s window: down at the first point, moves, up at the last. */
    fun gesture(a: android.app.Activity, vararg points: Pair<Float, Float>, holdMs: Long = 0) {
        val root = a.window.decorView
        val t0 = android.os.SystemClock.uptimeMillis()
        fun send(action: Int, p: Pair<Float, Float>) {
            val ev = android.view.MotionEvent.obtain(t0, android.os.SystemClock.uptimeMillis(), action, p.first, p.second, 0)
            root.dispatchTouchEvent(ev)
            ev.recycle()
        }
        send(android.view.MotionEvent.ACTION_DOWN, points.first())
        idle(holdMs)
        for (p in points.drop(1)) { send(android.view.MotionEvent.ACTION_MOVE, p); idle(FRAME_MS) }
        send(android.view.MotionEvent.ACTION_UP, points.last())
        idle(300)
    }

    /** The window position of [v]'s center. */
    fun center(v: View): Pair<Float, Float> {
        val loc = IntArray(2); v.getLocationInWindow(loc)
        return loc[0] + v.width / 2f to loc[1] + v.height / 2f
    }

    fun toast(): String? = org.robolectric.shadows.ShadowToast.getTextOfLatestToast()?.toString()
}
