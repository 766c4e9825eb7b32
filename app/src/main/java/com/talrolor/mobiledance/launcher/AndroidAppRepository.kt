/*
 * Builds a sorted catalog of launcher activities for the calling process's user on the IO
 * dispatcher and publishes it through a StateFlow. start registers a LauncherApps callback once
 * and then triggers a load, and every package event calls refresh. refresh launches a coroutine
 * that replaces the whole catalog with a fresh snapshot. stop only unregisters the callback and
 * leaves loads already launched running. infoFor reads whatever catalog was last published, so it
 * returns null for every key until the first load completes.
 */
package com.talrolor.mobiledance.launcher

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherApps
import android.os.Process
import android.os.UserHandle
import android.os.UserManager
import java.text.Collator
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Queries real launcher apps for the current user and keeps the list fresh. */
class AndroidAppRepository(private val context: Context) {

    private val launcherApps = context.getSystemService(LauncherApps::class.java)!!
    private val userManager = context.getSystemService(UserManager::class.java)!!
    private val user = Process.myUserHandle()
    /**
     * Captured once and stamped into every AppKey, so keys stay comparable across reloads.
     */
    private val userSerial = userManager.getSerialNumberForUser(user)
    // One load at a time, in the order requested, so the newest snapshot is published last.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))

    private val _catalog = MutableStateFlow(AppCatalog(emptyList(), emptyMap()))
    val catalog: StateFlow<AppCatalog> = _catalog

    /**
     * Makes repeated start calls register the callback only once, and makes stop unregister only
     * if start registered it.
     */
    private val callbackRegistered = AtomicBoolean(false)
    private val callback = object : LauncherApps.Callback() {
        override fun onPackageAdded(packageName: String, user: UserHandle) = refresh()
        override fun onPackageRemoved(packageName: String, user: UserHandle) = refresh()
        override fun onPackageChanged(packageName: String, user: UserHandle) = refresh()
        override fun onPackagesAvailable(packageNames: Array<out String>, user: UserHandle, replacing: Boolean) = refresh()
        override fun onPackagesUnavailable(packageNames: Array<out String>, user: UserHandle, replacing: Boolean) = refresh()
    }

    fun start() {
        if (callbackRegistered.compareAndSet(false, true)) {
            launcherApps.registerCallback(callback)
        }
        refresh()
    }

    fun stop() {
        if (callbackRegistered.compareAndSet(true, false)) {
            launcherApps.unregisterCallback(callback)
        }
    }

    fun refresh() {
        // Each call starts its own coroutine; they run one after another, so the catalog holds
        // the result of the last call.
        scope.launch { _catalog.value = loadCatalog() }
    }

    fun loadCatalog(): AppCatalog {
        // If the query fails, the catalog becomes empty instead of throwing. This app's own
        // entries are dropped so it never lists itself.
        val activities = runCatching { launcherApps.getActivityList(null, user) }
            .getOrDefault(emptyList())
            .filterNot { it.componentName.packageName == context.packageName }

        val collator = Collator.getInstance(Locale.getDefault())
        // Each package is looked up once even if it has several launcher activities. A package
        // whose info can't be read gets 0.
        val packageTimes = activities
            .map { it.componentName.packageName }
            .distinct()
            .associateWith { pkg ->
                runCatching { context.packageManager.getPackageInfo(pkg, 0).lastUpdateTime }.getOrDefault(0L)
            }
        val apps = activities
            .map { info ->
                LaunchableApp(
                    key = AppKey(info.componentName.flattenToString(), userSerial),
                    label = info.label?.toString() ?: info.componentName.className,
                    isSystem = (runCatching { info.applicationInfo.flags }.getOrDefault(0) and ApplicationInfo.FLAG_SYSTEM) != 0,
                    lastUpdateTime = packageTimes[info.componentName.packageName] ?: 0L,
                )
            }
            .sortedWith { a, b ->
                val labelCompare = collator.compare(a.label, b.label)
                // When the collator ranks two labels equal, the flattened component string breaks
                // the tie, so the order stays the same from one load to the next.
                if (labelCompare != 0) labelCompare else a.key.componentFlat.compareTo(b.key.componentFlat)
            }
        // Uses the same key formula as the app entries so that infoFor lookups match. Activities
        // that flatten to the same string collapse to the last one.
        val infos = activities.associateBy { AppKey(it.componentName.flattenToString(), userSerial) }
        return AppCatalog(apps = apps, infos = infos, packageTimes = packageTimes)
    }

    fun infoFor(key: AppKey): LauncherActivityInfo? = _catalog.value.infos[key]

    fun currentUserSerial(): Long = userSerial
}
