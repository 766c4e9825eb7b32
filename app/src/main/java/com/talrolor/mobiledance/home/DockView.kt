/*
 * Places up to four icons in equal-width slots on a rounded translucent bar, keeping one view and
 * one slot index per item id. setItems reconciles both maps, onMeasure and onLayout center each
 * view in its slot, and slotAt and viewAtSlot map a dock-local x back to a slot. Each press arms a
 * delayed long-press check. Once it fires, moving past touch slop starts a drag through dragHost,
 * and releasing asks dragHost for the menu. During a drag, later events reach onTouchEvent and are
 * forwarded to dragHost.
 */
package com.talrolor.mobiledance.home

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.ViewGroup
import com.talrolor.mobiledance.launcher.AppKey
import com.talrolor.mobiledance.storage.WorkspaceItemEntity
import kotlin.math.abs

/**
 * The 4-slot dock. Positions come from `cellX` (0..3).
 */
class DockView(context: Context, private val onIconClick: (IconView) -> Unit, private val dragHost: DragHost) : ViewGroup(context) {

    private val slotCount = 4
    private var slotWidth = 0f
    private val iconSizePx = dp(52)
    /**
     * Icon under the finger at ACTION_DOWN, or null when the press lands between icons, in which
     * case the long-press runnable does nothing.
     */
    private var downIcon: IconView? = null
    /**
     * While true, no long-press timer is posted and a pending one does nothing, so no drag or menu
     * can begin.
     */
    var danceLocked = false

    init {
        clipChildren = false
        clipToPadding = false
        background = GradientDrawable().apply {
            setColor(Color.argb(46, 255, 255, 255))
            cornerRadius = dp(24).toFloat()
        }
    }

    fun setItems(items: List<WorkspaceItemEntity>, content: WorkspacePageView.IconContent) {
        val ids = items.map { it.itemId }.toSet()
        // filterKeys returns a new map, so removing entries from itemViews inside this loop does
        // not modify the map being iterated.
        itemViews.filterKeys { it !in ids }.forEach { (id, view) -> removeView(view); itemViews.remove(id); itemSlots.remove(id) }
        items.forEach { item ->
            itemSlots[item.itemId] = item.cellX
            val v = itemViews.getOrPut(item.itemId) { IconView(context).also { it.clickHandler = onIconClick; addView(it) } }
            val key = AppKey(item.componentFlat, item.userSerial)
            // Without a label in content, the text after the last '/' of componentFlat is shown,
            // e.g. "com.x/.Main" gives ".Main".
            v.bind(item.itemId, key, content.labels[key] ?: item.componentFlat.substringAfterLast('/'), content.showLabels)
            content.icons[key]?.let { v.setIconDrawable(it) }
        }
        requestLayout()
    }

    fun updateIcon(itemId: String, drawable: Drawable) { itemViews[itemId]?.setIconDrawable(drawable) }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec); val h = MeasureSpec.getSize(heightMeasureSpec)
        slotWidth = w / slotCount.toFloat()
        // Cells are 55% of the dock height, capped at icon size plus 22dp; at density 2 and h =
        // 200, 110 is below the 148 cap, so cells are 110 px tall.
        val cellW = slotWidth.toInt(); val cellH = (h * 0.55f).toInt().coerceAtMost(iconSizePx + dp(22))
        itemViews.values.forEach { it.measure(MeasureSpec.makeMeasureSpec(cellW, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(cellH, MeasureSpec.EXACTLY)) }
        setMeasuredDimension(w, h)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        itemViews.forEach { (id, v) ->
            val slot = itemSlots[id] ?: return@forEach
            // Centers the view in its slot: with slotWidth 270 and slot 2, cx is 675, and a 270 px
            // wide view gets left 540.
            val cx = (slot + 0.5f) * slotWidth
            val left = (cx - v.measuredWidth / 2f).toInt()
            val top = (height - v.measuredHeight) / 2
            v.layout(left, top, left + v.measuredWidth, top + v.measuredHeight)
        }
    }

    /**
     * Returns null outside the dock's width; the clamp keeps the index within 0..3 at the right
     * edge, e.g. x = 1079 with slotWidth 270 gives 3.
     */
    fun slotAt(x: Float): Int? {
        if (x < 0 || x >= width) return null
        return ((x / slotWidth).toInt()).coerceIn(0, slotCount - 1)
    }

    fun viewAtSlot(slot: Int): IconView? = itemViews.values.firstOrNull { itemSlots[it.itemId] == slot }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.rawX
                downY = ev.rawY
                longPressFired = false
                longPressDragging = false
                downIcon = findIconAt(ev.x, ev.y)
                removeCallbacks(longPressRunnable)
                if (!danceLocked) postDelayed(longPressRunnable, longPressTimeout.toLong())
            }
            MotionEvent.ACTION_MOVE -> {
                if (longPressDragging) return true
                if (longPressFired && downIcon != null) {
                    // Moving past slop after the long press starts the drag; returning true takes
                    // the gesture from the child, so later events arrive in onTouchEvent.
                    if (abs(ev.rawX - downX) > touchSlop || abs(ev.rawY - downY) > touchSlop) {
                        longPressDragging = true
                        dragHost.onDragStart(downIcon!!, ev.rawX, ev.rawY)
                        return true
                    }
                } else if (abs(ev.rawX - downX) > touchSlop || abs(ev.rawY - downY) > touchSlop) {
                    removeCallbacks(longPressRunnable)
                }
            }
            MotionEvent.ACTION_UP -> {
                removeCallbacks(longPressRunnable)
                if (longPressDragging) return true
                // A release after the long press without moving opens the menu and is consumed, so
                // the icon does not also receive it as a click.
                if (longPressFired) { longPressFired = false; downIcon?.let(dragHost::onLongPressMenu); downIcon = null; return true }
            }
            MotionEvent.ACTION_CANCEL -> {
                removeCallbacks(longPressRunnable)
                if (longPressDragging) return true
                longPressFired = false; downIcon = null
            }
        }
        return false
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                if (longPressDragging) { dragHost.onDragMove(ev.rawX, ev.rawY); return true }
            }
            MotionEvent.ACTION_UP -> {
                removeCallbacks(longPressRunnable)
                if (longPressDragging) { longPressDragging = false; dragHost.onDragEnd(ev.rawX, ev.rawY); return true }
                return false
            }
            MotionEvent.ACTION_CANCEL -> {
                removeCallbacks(longPressRunnable)
                if (longPressDragging) { longPressDragging = false; dragHost.onDragCancel() }
                return true
            }
        }
        return super.onTouchEvent(ev)
    }

    private fun findIconAt(x: Float, y: Float): IconView? = itemViews.values.firstOrNull { x >= it.left && x < it.right && y >= it.top && y < it.bottom }

    private var longPressFired = false
    private var longPressDragging = false
    private var downX = 0f
    private var downY = 0f
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val longPressTimeout = ViewConfiguration.getLongPressTimeout()
    /**
     * Runs after the long-press timeout and rechecks state, since a drag or dance lock may have
     * begun meanwhile; it only marks the press and plays haptic feedback.
     */
    private val longPressRunnable = Runnable {
        if (!longPressDragging && !danceLocked && downIcon != null) { longPressFired = true; downIcon?.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS) }
    }
    fun viewFor(itemId: String): IconView? = itemViews[itemId]
    fun iconViews(): Collection<IconView> = itemViews.values
    private fun dp(v: Number) = (v.toFloat() * resources.displayMetrics.density).toInt()

    /** Clears any leftover transforms on the icons. */
    fun resetTransforms() {
        itemViews.values.forEach {
            it.translationX = 0f; it.translationY = 0f
            it.rotation = 0f; it.scaleX = 1f; it.scaleY = 1f; it.alpha = 1f
            it.translationZ = 0f; it.elevation = 0f
        }
    }
    private val itemViews = linkedMapOf<String, IconView>()
    private val itemSlots = mutableMapOf<String, Int>()
}
