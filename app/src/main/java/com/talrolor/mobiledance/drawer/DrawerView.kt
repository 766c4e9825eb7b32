/*
 * Shows a full-screen overlay with a bottom-aligned panel that holds a title row, a search field
 * and a four-column app grid. setApps stores the full list, and filter() narrows it by label,
 * pinyin or initials every time the search text changes, then hands the result to a ListAdapter
 * that diffs items by key. open() and close() slide the whole overlay vertically, and the open and
 * animating flags let only one transition run at a time. closeImmediately() cancels any running
 * animation and resets both flags. Taps on the empty area close the drawer, while the panel
 * swallows its own taps.
 */
package com.talrolor.mobiledance.drawer

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.talrolor.mobiledance.R
import com.talrolor.mobiledance.launcher.LaunchableApp
import com.talrolor.mobiledance.util.PinyinIndex
import android.view.ViewGroup

/**
 * 应用抽屉（程序化布局）。
 *
 * 覆盖整个桌面，面板**底部对齐**。
 *
 * 开启/关闭有平移动画。点击面板外的空白处也能关闭。
 */
class DrawerView(
    context: Context,
    private val onLaunch: (LaunchableApp) -> Unit,
    private val onAddToDesktop: (LaunchableApp) -> Unit,
    private val loadIcon: (LaunchableApp, ImageView) -> Unit,
    private val onRefresh: () -> Unit,
) : FrameLayout(context) {

    private val panel: LinearLayout
    private val searchBox: EditText
    private val recycler: RecyclerView
    private val adapter: DrawerAdapter

    /**
     * open flips as soon as a transition starts, and animating stays true until the animation's
     * end action runs, so open() and close() ignore calls made during a slide.
     */
    private var open = false
    private var animating = false

    /**
     * It is assigned an empty list in init, so filter() never reads an uninitialised value if it
     * runs before setApps.
     */
    private var allApps: List<LaunchableApp>

    /** 面板高度（像素）。0 表示尚未计算，打开时按默认 75% 计算。 */
    private var panelHeight = 0

    init {
        clipChildren = false
        isClickable = true
        background = null

        panel = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                setColor(Color.rgb(28, 25, 48))
                // The eight radii are x/y pairs for top-left, top-right, bottom-right and
                // bottom-left, so only the top corners are rounded.
                cornerRadii = floatArrayOf(dp(20).toFloat(), dp(20).toFloat(), dp(20).toFloat(), dp(20).toFloat(),
                    0f, 0f, 0f, 0f)
            }
            setPadding(dp(16), dp(10), dp(16), dp(16))
        }

        searchBox = EditText(context).apply {
            hint = context.getString(R.string.drawer_search_hint)
            setHintTextColor(Color.argb(120, 255, 255, 255))
            setTextColor(Color.WHITE)
            textSize = 15f
            background = GradientDrawable().apply {
                setColor(Color.argb(36, 255, 255, 255))
                cornerRadius = dp(20).toFloat()
            }
            setPadding(dp(16), dp(10), dp(16), dp(10))
            isSingleLine = true
        }

        adapter = DrawerAdapter(onLaunch, onAddToDesktop, loadIcon)
        recycler = RecyclerView(context).apply {
            layoutManager = GridLayoutManager(context, 4)
            adapter = this@DrawerView.adapter
            isVerticalScrollBarEnabled = true
            clipChildren = false
        }

        allApps = emptyList()

        // 初始状态：不可见
        visibility = GONE

        // 点空白关闭
        setOnClickListener { close() }

        // 标题行
        val titleRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(TextView(context).apply {
                text = context.getString(R.string.drawer_title)
                setTextColor(Color.WHITE)
                textSize = 16f
                typeface = Typeface.DEFAULT_BOLD
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(TextView(context).apply {
                text = context.getString(R.string.drawer_refresh)
                setTextColor(Color.rgb(180, 160, 255))
                textSize = 14f
                setPadding(dp(16), dp(10), 0, dp(10))
                isClickable = true
                setOnClickListener { onRefresh() }
            })
            addView(TextView(context).apply {
                text = context.getString(R.string.drawer_close)
                setTextColor(Color.rgb(180, 160, 255))
                textSize = 14f
                setPadding(dp(16), dp(10), 0, dp(10))
                isClickable = true
                setOnClickListener { close() }
            })
        }
        panel.addView(titleRow, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        panel.addView(searchBox, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(8)
        })
        // A zero height with weight 1 gives the grid whatever height is left after the title and
        // search rows; this only works once open() gives the panel a fixed height.
        panel.addView(recycler, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f).apply {
            topMargin = dp(8)
        })
        searchBox.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) { filter() }
        })

        // 面板消费触摸，不让点面板触发关闭
        panel.setOnClickListener { /* consume */ }

        addView(panel, LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM
        ))
    }

    /**
     * The list is replaced and the current query is applied again, so a refresh keeps the visible
     * results filtered.
     */
    fun setApps(apps: List<LaunchableApp>) {
        allApps = apps
        filter()
    }

    /** 通知适配器重新绑定所有条目以刷新图标。 */
    fun refreshIcons() { adapter.notifyDataSetChanged() }

    private fun filter() {
        // The trimmed query is matched against the label without regard to case, while the
        // lowercased copy is used for the pinyin and initials checks, which are case-sensitive
        // contains calls; for example, "WX" is tested there as "wx".
        val q = searchBox.text?.toString()?.trim().orEmpty()
        val ql = q.lowercase()
        // An empty or whitespace-only query shows every app unchanged.
        val result = if (q.isEmpty()) allApps else allApps.filter {
            it.label.contains(q, ignoreCase = true) ||
            PinyinIndex.forLabel(it.label).let { e ->
                e.pinyin.contains(ql) || e.initials.contains(ql)
            }
        }
        // The adapter works out the changes with DIFF instead of rebinding every row.
        adapter.submitList(result)
    }

    fun isOpen(): Boolean = open

    /** 打开——从下方滑入。 */
    fun open() {
        if (open || animating) return
        open = true
        animating = true
        // 首次打开时按当前高度的 75% 决定面板高度，至少 300dp
        // An overlay that was GONE has never been laid out; it fills its parent, so the parent's
        // height stands in for its own.
        val overlayHeight = if (height > 0) height else (parent as View).height
        if (panelHeight == 0) {
            // The height is computed only once. For example, with an overlay height of 2000 px and
            // density 2.75, 1500 beats dp(300)=825.
            panelHeight = (overlayHeight * 0.75f).toInt().coerceAtLeast(dp(300))
        }
        panel.layoutParams = LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            panelHeight,
            Gravity.BOTTOM,
        )
        visibility = VISIBLE
        // The overlay starts one full overlay height below its rest position, so the panel begins
        // off screen and then slides up to 0.
        translationY = overlayHeight.toFloat()
        animate().translationY(0f).setDuration(220).withEndAction {
            animating = false
        }.start()
        searchBox.requestFocus()
    }

    /** 关闭——向下滑出。 */
    fun close() {
        // A close request that arrives while the opening slide is still running is dropped.
        if (!open || animating) return
        open = false
        animating = true
        animate().translationY(height.toFloat()).setDuration(200).withEndAction {
            // Resetting translationY after hiding means the next open() starts from a known
            // offset.
            visibility = GONE
            translationY = 0f
            animating = false
        }.start()
    }

    /** 立即关闭（无动画）。 */
    fun closeImmediately() {
        open = false
        animating = false
        // Cancelling the animation stops its end action from being relied on, so both flags and
        // the visual state are reset here directly.
        animate().cancel()
        visibility = GONE
        translationY = 0f
    }

    /**
     * The result is truncated toward zero, for example dp(20) at density 2.75 gives 55.
     */
    private fun dp(v: Number): Int = (v.toFloat() * resources.displayMetrics.density).toInt()

    private class DrawerAdapter(
        private val onLaunch: (LaunchableApp) -> Unit,
        private val onAdd: (LaunchableApp) -> Unit,
        private val loadIcon: (LaunchableApp, ImageView) -> Unit,
    ) : ListAdapter<LaunchableApp, DrawerAdapter.Holder>(DIFF) {

        companion object {
            val DIFF = object : DiffUtil.ItemCallback<LaunchableApp>() {
                // Rows are matched by key, and a row is rebound only when equals reports a
                // difference.
                override fun areItemsTheSame(a: LaunchableApp, b: LaunchableApp) = a.key == b.key
                override fun areContentsTheSame(a: LaunchableApp, b: LaunchableApp) = a == b
            }
        }

        class Holder(
            val root: LinearLayout,
            val icon: ImageView,
            val label: TextView,
        ) : RecyclerView.ViewHolder(root)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val ctx = parent.context
            val d = ctx.resources.displayMetrics.density
            val root = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                // Padding is converted from dp to pixels by hand because this adapter has no
                // access to the view's dp helper.
                setPadding((4 * d).toInt(), (8 * d).toInt(), (4 * d).toInt(), (8 * d).toInt())
            }
            val icon = ImageView(ctx).apply {
                layoutParams = LinearLayout.LayoutParams(
                    (44 * d).toInt(), (44 * d).toInt())
            }
            val label = TextView(ctx).apply {
                setTextColor(Color.WHITE)
                textSize = 11f
                gravity = Gravity.CENTER
                isSingleLine = true
                maxLines = 1
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
            root.addView(icon)
            root.addView(label)
            return Holder(root, icon, label)
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val app = getItem(position)
            holder.label.text = app.label
            // 视图会被回收复用 —— 用 tag 标记当前条目并清空旧图标
            holder.icon.tag = app.key.componentFlat
            // Clearing the image stops a recycled row from briefly showing the previous app's icon
            // while loadIcon works.
            holder.icon.setImageDrawable(null)
            holder.root.contentDescription = app.label
            // loadIcon receives the view after its tag has been set, so a loader that finishes
            // later can compare the tag before it applies an image.
            loadIcon(app, holder.icon)
            // The listeners are set again on every bind so they capture the app now in this row,
            // not the one the view held before it was recycled.
            holder.root.setOnClickListener { onLaunch(app) }
            // Returning true consumes the long press, so no click (and no launch) follows it.
            holder.root.setOnLongClickListener { onAdd(app); true }
        }
    }
}
