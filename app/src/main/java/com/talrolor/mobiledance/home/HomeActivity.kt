/*
 * Hosts the launcher's home screen. onCreate first checks that the app holds the default-home
 * role, then builds the database, the repositories, the icon cache and the launch controller,
 * hands them to HomeController and installs its view tree. Lifecycle callbacks keep it current: a
 * resume rebuilds the screen after a language change, re-checks the role and refreshes the app
 * list. A package broadcast receiver reports installs and removals to the controller. After a
 * redirect to setup the Activity finishes, and later resumes do nothing.
 */
package com.talrolor.mobiledance.home

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.room.Room
import com.talrolor.mobiledance.launcher.AndroidAppRepository
import com.talrolor.mobiledance.launcher.AppLaunchController
import com.talrolor.mobiledance.launcher.HomeRoleController
import com.talrolor.mobiledance.launcher.IconCache
import com.talrolor.mobiledance.onboarding.SetupActivity
import com.talrolor.mobiledance.storage.LauncherDatabase
import com.talrolor.mobiledance.storage.LayoutRepository
import com.talrolor.mobiledance.storage.SettingsRepository
import com.talrolor.mobiledance.util.AppLocale

/** The single home screen. The UI lives in [HomeController]; this
 *  Activity wires the Room database + repositories and enforces the HOME-role gate. */
class HomeActivity : AppCompatActivity() {

    private lateinit var home: HomeController
    private lateinit var appRepo: AndroidAppRepository
    private lateinit var iconCache: IconCache
    private lateinit var db: LauncherDatabase
    private lateinit var role: HomeRoleController
    /**
     * Set once by redirectToSetup, so onResume cannot start setup a second time after onCreate
     * already redirected.
     */
    private var redirected = false

    /** Language tag this UI was built with; a change triggers recreate() on resume. */
    private var uiLangTag: String? = null

    override fun attachBaseContext(newBase: Context) {
        // Wraps the base context so resources resolve in the locale the app has applied; uiLangTag
        // records which tag that was.
        super.attachBaseContext(AppLocale.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Recorded before the role gate, so onResume compares language tags even on the redirect
        // path.
        uiLangTag = AppLocale.appliedTag
        role = HomeRoleController(this)

        // Gate: if we're not (or no longer) the default home, show setup instead.
        if (!role.isRoleHeld) {
            redirectToSetup()
            // Returning here leaves home, appRepo, iconCache and db uninitialized, which is why
            // onPause, onDestroy and onTrimMemory check isInitialized.
            return
        }

        // Draws under the system bars; the insets listener below passes their heights to the
        // controller.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        db = Room.databaseBuilder(applicationContext, LauncherDatabase::class.java, "launcher.db").build()
        val layout = LayoutRepository(db, db.layoutDao())
        val settings = SettingsRepository(applicationContext)
        iconCache = IconCache(applicationContext)
        val launcher = AppLaunchController(applicationContext)
        appRepo = AndroidAppRepository(applicationContext)

        home = HomeController(this, appRepo, layout, settings, iconCache, launcher)
        home.onShowToast = { msg -> Toast.makeText(this, msg, Toast.LENGTH_SHORT).show() }

        val root = home.buildViews()
        setContentView(root)

        // Forward the system bar insets to the controller.
        ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Only the top and bottom bar heights are forwarded, and the insets are returned
            // unconsumed.
            home.applySystemBarInsets(bars.top, bars.bottom)
            insets
        }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Only the first matching state is undone per press, in this order: drawer, then
                // dance, then drag. With none of them active, the press does nothing and the
                // Activity stays open.
                when {
                    home.isDrawerOpen() -> home.closeDrawer()
                    home.isDancing() -> home.danceController?.stop()
                    home.drag.dragActive -> home.drag.cancel()
                }
                // Otherwise swallow: the home screen is terminal.
            }
        })

        home.start(lifecycleScope)
        appRepo.start()

        // Registered last, so broadcasts only reach a fully built controller.
        registerPackageReceiver()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent current for a new home intent delivered to the running instance, then
        // returns the UI to its normal state.
        setIntent(intent)
        home.resetToNormal()
    }

    override fun onResume() {
        super.onResume()
        if (uiLangTag != AppLocale.appliedTag) {
            // Returning skips the role check and the refresh, since recreate rebuilds the Activity
            // through onCreate.
            recreate(); return
        }
        if (redirected) return
        if (!role.isRoleHeld) {
            redirectToSetup(); return
        }
        appRepo.refresh()
    }

    override fun onPause() {
        super.onPause()
        if (::home.isInitialized) home.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // unregisterReceiver throws if the receiver was never registered, as on the redirect path,
        // so the failure is ignored.
        runCatching { unregisterReceiver(packageReceiver) }
        if (::appRepo.isInitialized) appRepo.stop()
        if (::db.isInitialized) db.close()
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        if (::iconCache.isInitialized) iconCache.onTrimMemory(level)
    }

    private fun redirectToSetup() {
        if (redirected) return
        redirected = true
        startActivity(
            Intent(this, SetupActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        )
        // Finishing keeps this screen out of the back stack behind setup.
        finish()
    }

    // Package add/remove/change → notify the controller (the broadcast is best-effort; a
    // missed one is healed by the refresh on the next resume).
    private fun registerPackageReceiver() {
        ContextCompat.registerReceiver(
            this, packageReceiver, IntentFilter().apply {
                addAction(Intent.ACTION_PACKAGE_REMOVED)
                addAction(Intent.ACTION_PACKAGE_ADDED)
                addAction(Intent.ACTION_PACKAGE_CHANGED)
                // Package broadcasts carry a package: URI, so the filter needs this scheme to
                // match them.
                addDataScheme("package")
            },
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    private val packageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The scheme-specific part is the package name; a broadcast with no data is ignored.
            val pkg = intent.data?.schemeSpecificPart ?: return
            when (intent.action) {
                Intent.ACTION_PACKAGE_REMOVED -> {
                    // During an update the removal is flagged as replacing; it is skipped, and the
                    // following ADDED broadcast reports the change instead.
                    if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) return
                    home.onPackageRemoved(pkg)
                }
                Intent.ACTION_PACKAGE_ADDED, Intent.ACTION_PACKAGE_CHANGED -> home.onPackageChanged()
            }
        }
    }
}
