/*
 * Builds and runs the launcher's home screen. buildViews assembles the view tree once, and start
 * then subscribes to settings, the app catalog and the stored layout, so each layout emission
 * re-renders the pages and dock. Each catalog update refills the label and app maps, drops stale
 * icons, purges layout rows whose app has gone, and requests icons; icon loads run on the IO
 * dispatcher and are dropped if the key's stamp changed in the meantime. Clicks, drawer actions
 * and drag drops become repository writes or app launches, and an active dance takes over icon
 * clicks and locks paging. buildViews must run before start or any other method, because most
 * views are lateinit.
 */
package com.talrolor.mobiledance.home

import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.lifecycleScope

import com.talrolor.mobiledance.R
import com.talrolor.mobiledance.dance.DanceController
import com.talrolor.mobiledance.dance.MotionAssetRepository
import com.talrolor.mobiledance.drawer.DrawerView
import com.talrolor.mobiledance.launcher.AndroidAppRepository
import com.talrolor.mobiledance.launcher.AppCatalog
import com.talrolor.mobiledance.launcher.AppKey
import com.talrolor.mobiledance.launcher.AppLaunchController
import com.talrolor.mobiledance.launcher.IconCache
import com.talrolor.mobiledance.launcher.LaunchableApp
import com.talrolor.mobiledance.settings.SettingsActivity
import com.talrolor.mobiledance.storage.LauncherSettings
import com.talrolor.mobiledance.storage.LayoutMetaEntity
import com.talrolor.mobiledance.storage.LayoutRepository
import com.talrolor.mobiledance.storage.SettingsRepository
import com.talrolor.mobiledance.storage.WorkspaceItemEntity
import com.talrolor.mobiledance.storage.WorkspacePageEntity
import com.talrolor.mobiledance.update.UpdateManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 主屏的控制器：构建视图树（状态栏 / 工作区分页 / 底部 Dock / 抽屉 / 删除区），
 * 跨层调度：Repository → Pager/Dock → DragController → DanceController → Launcher。
 * 渲染由 collect 流驱动。
 */
class HomeController(
    internal val activity: HomeActivity,
    internal val appRepo: AndroidAppRepository,
    internal val layoutRepo: LayoutRepository,
    internal val settingsRepo: SettingsRepository,
    internal val iconCache: IconCache,
    private val launchController: AppLaunchController,
) {

    // View tree (built in buildViews)
    lateinit var pager: WorkspacePagerView
        /**
         * Every lateinit view here is assigned only in buildViews; reading one before that throws
         * UninitializedPropertyAccessException.
         */
        private set
    lateinit var dock: DockView
        private set
    lateinit var topBar: TopBarView
        private set
    lateinit var drawer: DrawerView
        private set
    lateinit var drag: DragController
        private set
    private lateinit var indicator: TextView
    lateinit var removeZone: TextView
        private set
    /**
     * Root FrameLayout from buildViews; showLoading attaches its overlay here, so it stays null
     * until the tree exists.
     */
    private var contentRoot: ViewGroup? = null
    /**
     * Created on the first showLoading call, then only switched between VISIBLE and GONE.
     */
    private var loadingView: TextView? = null

    // 实时预览卡：跳舞中显示当前动作预览，摆放在左上角。
    private var previewCard: FrameLayout? = null
    private var previewView: MotionPreviewView? = null
    private var previewName: TextView? = null

    // Shared state
    internal var settings = LauncherSettings()
    /**
     * Rebuilt from scratch on each catalog emission; page and dock views read labels from it, and
     * onCatalog uses its keys to find orphaned layout items.
     */
    private val labels = HashMap<AppKey, String>()
    private val appsByKey = HashMap<AppKey, LaunchableApp>()
    /**
     * In-memory drawables filled by loadIconInto; entries whose key left the catalog are removed
     * in onCatalog.
     */
    private val icons = HashMap<AppKey, Drawable>()
    // 正在异步加载图标的 key。
    private val loadingKeys = HashSet<AppKey>()
    // 记录每个包的最近一次更新时间，检测到变化后
    // 清同包图标缓存，避免主屏还用旧图标。
    private val packageTimes = HashMap<String, Long>()
    // 按 key 记录异步加载的代次，避免中途被刷新的结果串位。
    private val iconStamps = HashMap<AppKey, Long>()
    /**
     * Only ever incremented, so a restamp always yields a value no earlier load captured; keys
     * with no entry count as stamp 0.
     */
    private var stampCounter = 0L
    /**
     * Latest layout emission; onCatalog replays it so new labels and icons show without waiting
     * for a layout change.
     */
    internal var lastState: LayoutState? = null
    private var pageIds: List<String> = emptyList()

    // Dance — created in buildViews
    var danceController: DanceController? = null
        /**
         * Created in buildViews after the top bar, which is why the bar's callbacks reach it
         * through a null-safe read at tap time.
         */
        private set

    // 当前网格行数
    internal var currentRows = DEFAULT_ROWS
    internal var rowsBusy = false  // true while applying new rows to prevent loop

    /**
     * Constructed on first use, which is the update check five seconds after start.
     */
    private val updateManager by lazy { UpdateManager(activity) }
    /**
     * 由外部注入的 toast 回调。
     */
    var onShowToast: (String) -> Unit = {}

    // --- View Construction ---

    fun buildViews(): ViewGroup {
        val root = FrameLayout(activity).apply {
            // 允许子 view 画到自己 bounds 外（删除区叠加层等），避免被硬裁切。
            clipChildren = false; clipToPadding = false
        }
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            // 不裁切子 view，防止图标拖到边缘被切掉。
            clipChildren = false; clipToPadding = false
        }

        // 顶部状态栏：动作名 / 速度 / 舞蹈按钮。
        topBar = TopBarView(activity).apply { setNormalMode() }.also { bar ->
            bar.onStartDance = { startDanceRequest() }
            // These callbacks run only on taps, and by then danceController has been assigned
            // further down.
            bar.onNextDance = { danceController?.nextClip() }
            bar.onPauseResume = { danceController?.togglePause() }
            bar.onStopDance = { danceController?.stop() }
            bar.onSpeedTap = { danceController?.cycleSpeed() }
            bar.onOpenDrawer = { openDrawer() }
            bar.onOpenSettings = {
                // 打开设置 = 用户已看到更新提示，清掉徽标。
                topBar.setUpdateBadge(false)
                activity.startActivity(Intent(activity, SettingsActivity::class.java))
            }
            bar.onExit = {
                // 退出：先强制还原舞蹈布局，结束 task，稍后结束进程。
                danceController?.forceRestore()
                activity.finishAffinity()
                Handler(Looper.getMainLooper()).postDelayed({
                    // Runs 150 ms later on the main looper, after finishAffinity has been issued,
                    // so the task finishes before the process ends.
                    android.os.Process.killProcess(android.os.Process.myPid())
                }, 150L)
            }
        }

        // 拖拽控制器先于 pager / dock 创建，二者都把它作为拖拽宿主。
        drag = DragController(activity, this)

        // Pager and dock both send taps to onIconClicked, so drag and dance state are checked in
        // one place.
        pager = WorkspacePagerView(activity,
            onIconClicked = { icon -> onIconClicked(icon) },
            dragHost = drag).also { p ->
            p.onPageChanged = { page -> onPageChanged(page) }
            p.onPagerSizeChanged = { w, h -> onPagerSizeChanged(w, h) }
        }

        dock = DockView(activity,
            onIconClick = { icon -> onIconClicked(icon) },
            dragHost = drag)

        // Settings are passed as a lambda, so the controller always reads the value most recently
        // collected in start rather than the one present at construction.
        danceController = DanceController(
            settingsProvider = { settings },
            motionRepo = MotionAssetRepository(activity),
            pageProvider = { pager.currentPageView() },
            stageProvider = { pager.width to pager.height },
            launchApp = { key, bounds -> launchApp(key, bounds) },
            onUiState = { ui ->
                // 跳舞状态下复用状态栏：显示动作名 / 速度 / 暂停 / 停止；结束（含强制恢复）后还原常规模式。
                if (ui.active) {
                    topBar.setDanceMode(ui.motionName, ui.speed, ui.paused)
                    previewName?.text = ui.motionName
                    previewCard?.visibility = View.VISIBLE
                } else {
                    topBar.setNormalMode()
                    previewCard?.visibility = View.GONE
                }
            },
            onActiveChanged = { locked ->
                pager.danceLocked = locked; dock.danceLocked = locked
            },
            onSpeedPersist = { speed ->
                activity.lifecycleScope.launch {
                    // Runs in lifecycleScope, so the write is cancelled if the activity is
                    // destroyed first.
                    SetSpeedAction(this@HomeController, speed)()
                }
            },
            onToast = { msg -> onShowToast(msg) },
            toastStageNotReady = activity.getString(R.string.dance_stage_not_ready),
            toastMotionUnavailable = activity.getString(R.string.dance_motion_unavailable),
            toastNotEnoughIcons = { n -> activity.getString(R.string.dance_not_enough_icons, n) },
            onPreviewFrame = { clip, t ->
                previewView?.setClip(clip)
                previewView?.setTime(t)
            },
            onMotionPersist = { id ->
                activity.lifecycleScope.launch {
                    // Stored the same way as the speed, in the activity's lifecycle scope.
                    SetMotionIdAction(this@HomeController, id)()
                }
            },
        )

        // Page indicator
        indicator = TextView(activity).apply {
            gravity = Gravity.CENTER
            setTextColor(Color.argb(200, 255, 255, 255))
            textSize = 11f
            setShadowLayer(2f, 0f, 1f, Color.argb(140, 0, 0, 0))
        }

        // 删除区叠加（拖拽时显示）
        removeZone = TextView(activity).apply {
            text = activity.getString(R.string.home_remove_zone)
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            textSize = 13f
            visibility = View.GONE
            val drawable = GradientDrawable().apply {
                setColor(Color.argb(230, 176, 40, 40))
                // Corner radius in pixels; at density 3, dp(18) gives 54.
                cornerRadius = dp(18).toFloat()
            }
            background = drawable
            // Wrap-content width, 40 dp height, pinned top-center; applySystemBarInsets later
            // replaces these params to add the status bar inset.
            layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, dp(40), Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply {
                topMargin = dp(6)
            }
            // Not clickable, so it never consumes touches during a drag.
            isClickable = false
            elevation = dp(6).toFloat()
        }

        // The bar takes its natural height.
        content.addView(topBar, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        // Zero height with weight 1 makes the pager fill whatever height the bar, indicator and
        // dock leave.
        content.addView(pager, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        content.addView(indicator, LinearLayout.LayoutParams(MATCH_PARENT, dp(16)))
        // Fixed dock height; applySystemBarInsets adds the bottom inset to it.
        content.addView(dock, LinearLayout.LayoutParams(MATCH_PARENT, dp(DOCK_HEIGHT_DP)))

        // Drawer taps launch with no source bounds; a long press adds the app to the current page.
        drawer = DrawerView(activity,
            onLaunch = { app -> launchApp(app.key, null) },
            onAddToDesktop = { app -> addFromDrawer(app) },
            loadIcon = { app, iv -> loadIconInto(app.key, iv) },
            onRefresh = { refreshAllIcons() })

        // FrameLayout draws later children on top: content, then drawer, then remove zone, then
        // preview card; the loading overlay, added later, covers all of them.
        root.addView(content, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        root.addView(drawer, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        root.addView(removeZone)

        // 实时预览卡：GONE 常驻，进入跳舞才显示。
        val previewBg = GradientDrawable().apply {
            setColor(Color.argb(150, 16, 12, 32))
            cornerRadius = dp(14).toFloat()
        }
        // Starts GONE; onStateChanged shows it when a dance becomes active and hides it again
        // afterwards.
        val card = FrameLayout(activity).apply {
            visibility = View.GONE
            background = previewBg
            elevation = dp(4).toFloat()
            isClickable = false
        }
        val pv = MotionPreviewView(activity)
        val pn = TextView(activity).apply {
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            textSize = 11f
            setShadowLayer(2f, 0f, 1f, Color.argb(140, 0, 0, 0))
            setSingleLine(true)
            ellipsize = TextUtils.TruncateAt.END
            setPadding(dp(4), 0, dp(4), 0)
        }
        val cardContent = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(dp(6), dp(6), dp(6), dp(6))
            addView(pv, LinearLayout.LayoutParams(dp(104), dp(104)))
            addView(pn, LinearLayout.LayoutParams(MATCH_PARENT, dp(20)))
        }
        card.addView(cardContent)
        // 放在状态栏下方、左侧，不挡主屏图标区域。
        root.addView(card, FrameLayout.LayoutParams(dp(120), WRAP_CONTENT, Gravity.START or Gravity.TOP).apply {
            // Places the card just below the 56 dp top bar; applySystemBarInsets adds the status
            // bar inset to this.
            topMargin = dp(TOP_BAR_DP)
            leftMargin = dp(8)
        })
        previewCard = card
        previewView = pv
        previewName = pn

        // Kept so showLoading can lay its overlay over the whole screen.
        contentRoot = root
        return root
    }

    // Insets for edge-to-edge
    fun applySystemBarInsets(topInset: Int, bottomInset: Int) {
        // Only top padding is set, so the bar's content starts below the status bar.
        topBar.setPadding(0, topInset, 0, 0)
        topBar.requestLayout()
        // Fresh params replace the old ones on every call, so repeated inset callbacks never
        // accumulate: 80 dp at density 3 plus a 48 px inset is always 288 px.
        dock.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, dp(DOCK_HEIGHT_DP) + bottomInset)
        dock.requestLayout()
        // 删除区也要避开状态栏。
        removeZone.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, dp(40), Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply {
            topMargin = dp(6) + topInset
        }
        removeZone.requestLayout()
        // 预览卡避开状态栏（紧贴状态栏下方）。
        previewCard?.layoutParams = FrameLayout.LayoutParams(dp(120), WRAP_CONTENT, Gravity.START or Gravity.TOP).apply {
            topMargin = dp(TOP_BAR_DP) + topInset
            leftMargin = dp(8)
        }
        previewCard?.requestLayout()
    }

    // --- Data Binding ---

    fun start(scope: CoroutineScope) {
        // This only stores the latest settings; render and DanceController pick the value up on
        // their next use.
        scope.launch { settingsRepo.settings.collect(SettingsCollector(this@HomeController)) }
        scope.launch { appRepo.catalog.collect { catalog -> onCatalog(catalog) } }
        scope.launch {
            // combine first emits once all four flows have produced a value, then again on any
            // change, each time packing them into a LayoutState for render.
            combine(layoutRepo.observePages(), itemsByPages(),
                layoutRepo.observeDock(), layoutRepo.observeMeta()) { pages, items, dock, meta ->
                LayoutState(pages, items, dock, meta)
            }.collect { state -> render(state) }
        }

        // 启动初始化：等 AppRepository 首次加载（带超时），然后导入默认布局。
        scope.launch {
            // Waits up to 15 seconds for a fresh catalog; on timeout it uses whatever catalog
            // value is current, which may be empty.
            val catalog = withTimeoutOrNull(15_000) { appRepo.loadCatalog() } ?: appRepo.catalog.value
            // Non-system apps sorted by label seed the default layout; if there are none, all apps
            // are used in catalog order.
            val sorted = catalog.apps
                .filter { !it.isSystem }
                .sortedBy { it.label }
                .ifEmpty { catalog.apps }
            // Passes the current row count, which is still the initial 5 unless a pager size
            // change has already updated it.
            layoutRepo.ensureInitialized(sorted, COLS, currentRows)
        }

        // 启动延迟几秒后检查新版本，有新版就点亮设置图标 + 一次性 toast。
        // 拿不到版本信息时安静返回。
        scope.launch {
            delay(5_000)
            // A null result from fetchLatest ends the check without any message.
            val info = updateManager.fetchLatest() ?: return@launch
            val cur = updateManager.currentVersion()
            if (!updateManager.isNewer(info.tag, cur)) return@launch
            topBar.setUpdateBadge(true)
            // lastUpdateToastTag lives in the companion object, so each tag is announced once per
            // process even if the controller is rebuilt; the badge is set on every run.
            if (lastUpdateToastTag != info.tag) {
                lastUpdateToastTag = info.tag
                onShowToast(activity.getString(R.string.update_available_toast, info.tag))
            }
        }
    }

    /**
     * Re-subscribes to items whenever the page list changes, and transformLatest drops the previous
     * items flow; an empty page list yields an empty map instead of a query with no ids.
     */
    private fun itemsByPages(): Flow<Map<String, List<WorkspaceItemEntity>>> =
        layoutRepo.observePages().transformLatest { pages -> ItemsByPagesFlatMap(this@HomeController)(this, pages) }

    internal fun onCatalog(catalog: AppCatalog) {
        labels.clear()
        appsByKey.clear()
        // If two catalog entries share a key, the later one wins in both maps.
        catalog.apps.forEach { labels[it.key] = it.label; appsByKey[it.key] = it }
        // 去掉图标缓存里已不在目录的条目，免得卸载后残留。
        val known = labels.keys
        // Set difference: cached icons whose key is absent from the new catalog.
        val removedKeys = icons.keys - known
        removedKeys.forEach { icons.remove(it) }
        // 清孤儿数据库引用：主屏持久化项的目标包在 catalog 里不存在了，
        // 不能把历史包记录无限积压，主动删掉。
        val orphanPkgs = HashSet<String>()
        lastState?.let { st ->
            val scan = fun(item: WorkspaceItemEntity) {
                // An item is orphaned when its component and user serial match no catalog key; its
                // package is the text before '/', so "a.b/.Main" gives "a.b".
                if (AppKey(item.componentFlat, item.userSerial) !in labels) {
                    orphanPkgs.add(item.componentFlat.substringBefore('/'))
                }
            }
            // The scan depends on lastState, so nothing is purged before the first layout
            // emission.
            st.dockItems.forEach(scan)
            st.items.values.forEach { list -> list.forEach(scan) }
        }
        if (orphanPkgs.isNotEmpty()) {
            activity.lifecycleScope.launch {
                // Removals run one after another in a single coroutine; the layout flows then emit
                // and render without those items.
                pruneDanglingPackages(this@HomeController, orphanPkgs)
            }
        }
        // 比对每个包的更新时间 vs 上次 catalog——有变化说明
        // 这个包被覆盖安装/更新过，
        // 它的图标可能已经变了，清掉旧图标缓存避免显示旧的。
        var iconsChanged = false
        for ((pkg, ts) in catalog.packageTimes) {
            val prev = packageTimes[pkg]
            // A package seen for the first time (prev null) never counts as updated; only a
            // changed timestamp evicts its icons.
            if (prev != null && prev != ts) {
                refreshIconsForPackage(pkg)
                iconsChanged = true
            }
        }
        // Replaced wholesale, so packages missing from this catalog are forgotten.
        packageTimes.clear()
        packageTimes.putAll(catalog.packageTimes)
        // Clearing the set lets every key below be requested again, including icons already
        // loaded.
        loadingKeys.clear()
        drawer.setApps(catalog.apps)
        // 包更新后图标可能变了，通知 drawer 重新拉图标。
        if (iconsChanged) {
            drawer.refreshIcons()
        }
        // Gathers every key placed on a page or in the dock, so their icons are fetched again
        // against the new catalog.
        val keysToLoad = HashSet<AppKey>()
        lastState?.let { st ->
            st.dockItems.forEach { keysToLoad.add(AppKey(it.componentFlat, it.userSerial)) }
            st.items.values.forEach { list -> list.forEach { keysToLoad.add(AppKey(it.componentFlat, it.userSerial)) } }
        }
        // No target view here; finished loads reach icon views through refreshIconViews.
        for (key in keysToLoad) loadIconInto(key, null)
        // Re-renders with the new labels and whatever icons are cached so far.
        lastState?.let { render(it) }
    }

    /** 按包名失效：清掉该包所有 activity 的旧图标条目，强制下次重新拉。 */
    private fun refreshIconsForPackage(pkg: String) {
        // The trailing slash stops package "a.b" from matching keys of a package named "a.bc".
        val prefix = "$pkg/"
        val toClear = icons.keys.toList().filter { it.componentFlat.startsWith(prefix) }
        for (key in toClear) {
            icons.remove(key)
            // Bumping the stamp makes any load already running for this key drop its result.
            iconStamps[key] = ++stampCounter
            // Removing the key lets the next loadIconInto start a fresh load.
            loadingKeys.remove(key)
        }
        iconCache.evictPackage(pkg)
    }

    fun refreshAllIcons() {
        // 清零 IconCache + 我们本地的 icons map，然后递增代次，
        // 强制所有正在飞的加载废弃回调。这样用户点"刷新"后老缓存被抹干净，
        // 图标会全部从系统重新拉。
        iconCache.clear()
        icons.clear()
        loadingKeys.clear()
        // 给所有已记录的 key 打上新代次，使飞行中的加载返回时校验失败。
        for (key in iconStamps.keys.toList()) iconStamps[key] = ++stampCounter
        // The drawer refetches its own icons, and the catalog refresh leads to onCatalog, which
        // requests workspace icons again.
        drawer.refreshIcons()
        appRepo.refresh()
    }

    private fun loadIconInto(key: AppKey, intoView: View?) {
        // Captured before loading and compared afterwards: if it was 3 and refreshAllIcons moved
        // it to 7 meanwhile, the result is discarded.
        val stamp = iconStamps.getOrPut(key) { stampCounter }
        // loadingKeys marks keys already requested, not just those in flight; a key stays in it
        // after its load ends until onCatalog, refreshIconsForPackage or refreshAllIcons removes
        // it.
        if (key in loadingKeys) {
            // 已有异步加载，但 intoView 的图片可能还没到。如果此刻缓存已有，
            // 立刻赋给 intoView（覆盖新挂回来的默认占位）。
            val cached = icons[key]
            if (cached != null && intoView is ImageView) intoView.setImageDrawable(cached)
            return
        }
        loadingKeys.add(key)
        activity.lifecycleScope.launch {
            // A missing activity info ends the load with no icon; the key remains in loadingKeys,
            // so it is not retried until that set is cleared.
            val activityInfo = withContext(Dispatchers.IO) { LoadIconInfo(this@HomeController, key)() } ?: return@launch
            val bmp: BitmapDrawable = withContext(Dispatchers.IO) { LoadIconDrawable(this@HomeController, activityInfo, key)() }
            if ((iconStamps[key] ?: 0L) != stamp) return@launch  // 图标已刷新，弃置
            icons[key] = bmp
            // The tag check applies the icon only if the view still shows this component; a view
            // since bound to another app keeps its own icon.
            if (intoView is ImageView && intoView.tag == key.componentFlat) {
                intoView.setImageDrawable(bmp)
            }
            // Also updates every page and dock icon that shows this key.
            refreshIconViews(key, bmp)
        }
    }

    private fun refreshIconViews(key: AppKey, bmp: Drawable) {
        // Walks every page, not just the visible one, so offscreen pages already have the icon
        // when swiped to.
        for (pv in pager.allPageViews()) for (iv in pv.iconViews()) {
            if (iv.appKey == key) iv.setIconDrawable(bmp)
        }
        for (iv in dock.iconViews()) {
            if (iv.appKey == key) iv.setIconDrawable(bmp)
        }
    }

    // --- Rendering ---

    internal fun render(state: LayoutState) {
        // Stored before any early return, so onCatalog can replay even a loading-state emission.
        lastState = state
        val meta = state.meta
        // meta is null before any layout metadata exists, and initialized 0 means first-boot setup
        // has not completed.
        if (meta == null || meta.initialized == 0) {
            // First boot — show loading
            showLoading()
            return
        }
        hideLoading()
        // The stored row count is the one in use (a start may find other than the initial 5), and
        // the pager's height is measured against it again.
        if (!rowsBusy && currentRows != meta.gridRows) {
            currentRows = meta.gridRows
            lastPagerW = 0; onPagerSizeChanged(pager.width, pager.height)
        }

        val pages = state.pages.sortedBy { it.position }
        pageIds = pages.map { it.pageId }
        // With no pages, the existing page views are left as they are.
        if (pages.isEmpty()) return

        // Equal count, identical id order and the stored row count mean the views can be reused
        // and only their items refreshed.
        val sameStructure = pager.pageCount() == pages.size &&
            pager.allPageViews().map { it.pageId } == pageIds &&
            pager.allPageViews().all { it.rows == meta.gridRows }

        // 舞蹈中若页面结构改变、或有新页插入，立即恢复布局，避免东西对不上原位。
        if (!sameStructure && (danceController?.isActive() == true)) {
            // The dance is restored before the rebuild, so its moved icons are put back before the
            // old page views are replaced.
            danceController?.forceRestore()
        }

        if (!sameStructure) {
            // Each page uses the fixed COLS and the row count stored in meta, not currentRows.
            val newViews = pages.map { p ->
                WorkspacePageView(activity, p.pageId, COLS, meta.gridRows) { icon -> onIconClicked(icon) }
            }
            pager.rebuild(newViews)
            updateIndicator()
        }

        // Populate
        val content = WorkspacePageView.IconContent(labels, icons, settings.showLabels)
        // Indices with no page view are skipped.
        for ((i, p) in pages.withIndex()) {
            val pv = pager.pageViewAt(i) ?: continue
            // A page without items gets an empty list, which clears its old icons.
            pv.setItems(state.items[p.pageId] ?: emptyList(), content)
        }
        dock.setItems(state.dockItems, content)
        // Items placed since the last catalog (first-run seeding, drawer adds) request their icons
        // here; loadingKeys keeps keys already requested from loading twice.
        (state.items.values.flatten() + state.dockItems).map(layoutRepo::toKey).filter { it !in icons }.forEach { loadIconInto(it, null) }
        updateIndicator()
    }

    private fun updateIndicator() {
        // One-based page number; coerceAtLeast turns zero pages into "1/1".
        indicator.text = "${pager.currentPageIndex() + 1}/${pager.pageCount().coerceAtLeast(1)}"
    }

    private fun showLoading() {
        if (loadingView == null) {
            val lv = TextView(activity).apply {
                text = activity.getString(R.string.home_building)
                gravity = Gravity.CENTER
                setTextColor(Color.WHITE)
                textSize = 15f
                setBackgroundColor(Color.parseColor("#8016132B"))
            }
            loadingView = lv
            contentRoot?.addView(lv, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        }
        loadingView?.visibility = View.VISIBLE
    }
    private fun hideLoading() { loadingView?.visibility = View.GONE }

    // --- Interaction ---

    private fun onIconClicked(view: IconView) {
        // Taps that arrive while a drag is active are ignored.
        if (drag.dragActive) return
        val dc = danceController
        if (dc != null && dc.isActive()) {
            dc.onIconClicked(view)
            return
        }
        // Passes the icon's transformed window bounds to the launch controller together with the
        // key.
        launchApp(view.appKey, view.transformedBoundsInWindow())
    }

    private fun launchApp(key: AppKey?, bounds: Rect?) {
        if (key == null) return
        val launched = launchController.launch(key, bounds)
        if (!launched) {
            // A failed launch refreshes the catalog, so an app that is gone can drop out, then
            // tells the user.
            appRepo.refresh()
            onShowToast(activity.getString(R.string.home_app_unavailable))
        }
    }

    /** 包被卸载：先还原舞蹈布局，再从持久化布局中移除该包并刷新应用目录。 */
    fun onPackageRemoved(packageName: String) {
        // The dance is restored first, before the layout rows for the package are removed.
        danceController?.forceRestore()
        activity.lifecycleScope.launch {
            layoutRepo.removePackage(packageName)
            appRepo.refresh()
        }
    }

    /** 包被安装/覆盖：仅刷新应用目录，图标重拉由 [onCatalog] 里的包时间比对触发。 */
    fun onPackageChanged() {
        appRepo.refresh()
    }

    private fun onPageChanged(page: Int) {
        updateIndicator()
        // 通知舞蹈控制器页面已切换。
        danceController?.onPageChangeRequested()
    }

    // Guard against rapid-fire from layout passes during activity transitions
    private var lastPagerW = 0
    private var lastPagerH = 0

    /**
     * Grid calculates available height from pager dimensions and requests
     * new row count from repository. Ignores zero sizes from transient measurements.
     */
    private fun onPagerSizeChanged(w: Int, h: Int) {
        // Zero sizes from transient measurements are ignored.
        if (w <= 0 || h <= 0) return
        if (w == lastPagerW && h == lastPagerH) return  // 尺寸没变，不搅动行数
        lastPagerW = w; lastPagerH = h

        val density = activity.resources.displayMetrics.density
        // Rows are available height over 112 dp cells: h 2000 px at density 2.625 is about 762 dp,
        // and 762 / 112 = 6.8 truncates to 6; results are clamped to 4..7.
        val target = (h / density / CELL_DP).toInt().coerceIn(MIN_ROWS, MAX_ROWS)
        if (target == currentRows) return
        // While a row change is still being written, other targets are dropped, and because
        // lastPagerW/H already hold the new size, that same size will not trigger again.
        if (rowsBusy) return
        rowsBusy = true
        activity.lifecycleScope.launch {
            // Migrates when shrinking, else sets rows; currentRows is updated only after the write
            // completes.
            applyPagerSize(this@HomeController, target)
        }
    }

    // --- Dance ---

    private fun startDanceRequest() {
        val dc = danceController ?: return
        // Starts only when no dance is active.
        if (!dc.isActive()) dc.start()
    }

    // --- Drawer ---

    fun addFromDrawer(app: LaunchableApp) {
        val page = pager.currentPageView() ?: return
        activity.lifecycleScope.launch {
            // A null id means the page had no free cell.
            val id = layoutRepo.addToWorkspace(page.pageId, app, COLS, currentRows)
            onShowToast(activity.getString(if (id != null) R.string.home_added else R.string.home_page_full))
        }
    }

    // --- Drag & drop helpers ---

    fun relocateToWorkspace(itemId: String, pageId: String, cellX: Int, cellY: Int) {
        activity.lifecycleScope.launch {
            // Workspace placement carries the page id and the cell coordinates.
            layoutRepo.relocate(itemId, "WORKSPACE", pageId, cellX, cellY)
        }
    }

    fun relocateToDock(itemId: String, slot: Int) {
        activity.lifecycleScope.launch {
            // Dock placement has no page; the slot goes in the x position and y is 0.
            layoutRepo.relocate(itemId, "DOCK", null, slot, 0)
        }
    }

    /** 从桌面移除该项，并清理空页。 */
    fun removeFromDesktop(itemId: String) {
        activity.lifecycleScope.launch {
            layoutRepo.removeItem(itemId)
            // Pruning runs after the removal, so a page emptied by it can be dropped.
            layoutRepo.prunePages()
        }
    }

    fun openDrawer() {
        // 跳舞中打开抽屉：先让舞蹈控制器为抽屉停下。
        danceController?.stopForDrawer()
        // Refreshes the catalog on every open, so the drawer lists current apps.
        appRepo.refresh()
        drawer.open()
    }
    /**
     * Looks up the map rebuilt by onCatalog; returns null for keys not in the latest catalog.
     */
    fun appForKey(key: AppKey): LaunchableApp? = appsByKey[key]
    fun closeDrawer() { drawer.close() }
    fun isDrawerOpen(): Boolean = drawer.isOpen()
    fun isDancing(): Boolean = danceController?.isActive() == true

    /**
     * Cancels any drag first, then closes the drawer without animation, restores the dance, clears
     * pager touch state and goes to page 0.
     */
    fun resetToNormal() {
        drag.cancel()
        drawer.closeImmediately()
        danceController?.forceRestore()
        pager.cancelTouchState()
        pager.snapToPage(0)
    }

    /**
     * Ends the dance, drawer and drag at once, so the screen is in its normal state when it comes
     * back.
     */
    fun onPause() {
        danceController?.forceRestore()
        drawer.closeImmediately()
        drag.cancel()
    }

    fun currentPageView(): WorkspacePageView? = pager.currentPageView()
    /**
     * Window coordinates from getLocationInWindow, so drag code can compare these rects directly.
     */
    fun dockWindowRect(): Rect = windowRectOf(dock)
    fun pagerWindowRect(): Rect = windowRectOf(pager)
    /**
     * Returns null while the zone is hidden, so a hidden zone never counts as a drop target.
     */
    fun removeZoneWindowRect(): Rect? = if (removeZone.visibility == View.VISIBLE) windowRectOf(removeZone) else null

    private fun windowRectOf(v: View): Rect {
        val loc = IntArray(2); v.getLocationInWindow(loc)
        return Rect(loc[0], loc[1], loc[0] + v.width, loc[1] + v.height)
    }
    fun dockSlotAt(localX: Float): Int? = dock.slotAt(localX)

    fun showRemoveZone(show: Boolean) {
        removeZone.visibility = if (show) View.VISIBLE else View.GONE
        // Hiding also resets the alpha, so the next show starts dimmed.
        if (!show) updateRemoveZoneHighlight(false)
    }
    fun updateRemoveZoneHighlight(inside: Boolean) {
        // Alpha is 1 while the dragged item is over the zone and 0.65 otherwise.
        removeZone.alpha = if (inside) 1f else 0.65f
    }

    /**
     * Truncates toward zero: dp(18) at density 2.75 is 49.5 and becomes 49.
     */
    private fun dp(v: Number): Int = (v.toFloat() * activity.resources.displayMetrics.density).toInt()

    companion object {
        // Shared by every instance in the process.
        private var lastUpdateToastTag: String? = null
        const val COLS = 4
        const val DEFAULT_ROWS = 5
        // Bounds applied to the row count computed in onPagerSizeChanged.
        const val MIN_ROWS = 4
        const val MAX_ROWS = 7
        // Offset of the preview card below the top bar.
        const val TOP_BAR_DP = 56f
        const val CELL_DP = 112f
        const val DOCK_HEIGHT_DP = 80f
    }

    /**
     * One snapshot of the four combined flows: items keyed by page id, and meta null until layout
     * metadata exists.
     */
    internal data class LayoutState(
        val pages: List<WorkspacePageEntity>,
        val items: Map<String, List<WorkspaceItemEntity>>,
        val dockItems: List<WorkspaceItemEntity>,
        val meta: LayoutMetaEntity?,
    )
}
