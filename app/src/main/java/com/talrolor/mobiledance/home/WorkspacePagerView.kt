/*
 * Shows the home-screen pages side by side, one at a time, scrolled so the current page fills the
 * view. A horizontal swipe pages, reporting the new page through onPageChanged, and each new size
 * is reported through onPagerSizeChanged. As in DockView, a press on an icon of the current page
 * arms a long-press check: moving past touch slop afterwards starts a drag through dragHost, and
 * releasing asks dragHost for the menu. While danceLocked is set, nothing pages, drags or opens a
 * menu.
 */
package com.talrolor.mobiledance.home

import android.content.Context
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.ViewGroup
import kotlin.math.abs

class WorkspacePagerView(
    context: Context,
    private val onIconClicked: (IconView) -> Unit,
    private val dragHost: DragHost,
) : ViewGroup(context) {

    var onPageChanged: (Int) -> Unit = {}
    var onPagerSizeChanged: (Int, Int) -> Unit = { _, _ -> }
    var danceLocked = false

    private val pages = mutableListOf<WorkspacePageView>()
    private var current = 0

    private var downIcon: IconView? = null
    private var longPressFired = false
    private var longPressDragging = false
    private var swiping = false
    private var downX = 0f
    private var downY = 0f
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val longPressTimeout = ViewConfiguration.getLongPressTimeout()
    private val longPressRunnable = Runnable {
        if (!longPressDragging && !swiping && !danceLocked && downIcon != null) {
            longPressFired = true; downIcon?.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        }
    }

    init {
        clipChildren = false
        clipToPadding = false
    }

    fun rebuild(views: List<WorkspacePageView>) {
        removeAllViews(); pages.clear()
        views.forEach { pages.add(it); addView(it) }
        current = current.coerceIn(0, (pages.size - 1).coerceAtLeast(0))
        scrollTo(current * width, 0)
    }

    fun currentPageView(): WorkspacePageView? = pages.getOrNull(current)
    fun currentPageIndex(): Int = current
    fun pageCount(): Int = pages.size
    fun pageViewAt(i: Int): WorkspacePageView? = pages.getOrNull(i)
    fun allPageViews(): List<WorkspacePageView> = pages

    fun snapToPage(i: Int) {
        val target = i.coerceIn(0, (pages.size - 1).coerceAtLeast(0))
        val changed = target != current
        current = target
        scrollTo(current * width, 0)
        if (changed) onPageChanged(current)
    }

    fun cancelTouchState() {
        removeCallbacks(longPressRunnable)
        longPressFired = false; longPressDragging = false; swiping = false; downIcon = null
        scrollTo(current * width, 0)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        scrollTo(current * w, 0)
        onPagerSizeChanged(w, h)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec); val h = MeasureSpec.getSize(heightMeasureSpec)
        val ws = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY); val hs = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY)
        pages.forEach { it.measure(ws, hs) }
        setMeasuredDimension(w, h)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        pages.forEachIndexed { i, p -> p.layout(i * width, 0, (i + 1) * width, height) }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.rawX; downY = ev.rawY
                longPressFired = false; longPressDragging = false; swiping = false
                // The current page starts at scrollX, so view-local x is page-local x.
                downIcon = currentPageView()?.iconViews()?.firstOrNull { ev.x >= it.left && ev.x < it.right && ev.y >= it.top && ev.y < it.bottom }
                removeCallbacks(longPressRunnable)
                if (!danceLocked) postDelayed(longPressRunnable, longPressTimeout.toLong())
            }
            MotionEvent.ACTION_MOVE -> return onMove(ev)
            MotionEvent.ACTION_UP -> {
                removeCallbacks(longPressRunnable)
                if (longPressDragging || swiping) return true
                if (longPressFired) { longPressFired = false; downIcon?.let(dragHost::onLongPressMenu); downIcon = null; return true }
            }
            MotionEvent.ACTION_CANCEL -> {
                removeCallbacks(longPressRunnable)
                if (longPressDragging || swiping) return true
                longPressFired = false; downIcon = null
            }
        }
        return false
    }

    /** Starts a drag or a swipe once the finger passes touch slop; true while either runs. */
    private fun onMove(ev: MotionEvent): Boolean {
        if (longPressDragging || swiping) return true
        val dx = ev.rawX - downX; val dy = ev.rawY - downY
        if (abs(dx) <= touchSlop && abs(dy) <= touchSlop) return false
        if (longPressFired && downIcon != null) {
            longPressDragging = true
            dragHost.onDragStart(downIcon!!, ev.rawX, ev.rawY)
            return true
        }
        removeCallbacks(longPressRunnable)
        if (!danceLocked && abs(dx) > abs(dy)) swiping = true
        return swiping
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> return true
            MotionEvent.ACTION_MOVE -> {
                if (longPressDragging) { dragHost.onDragMove(ev.rawX, ev.rawY); return true }
                if (onMove(ev) && swiping) {
                    val max = ((pages.size - 1) * width).coerceAtLeast(0)
                    scrollTo((current * width - (ev.rawX - downX)).toInt().coerceIn(0, max), 0)
                }
                return true
            }
            MotionEvent.ACTION_UP -> {
                removeCallbacks(longPressRunnable)
                if (longPressDragging) { longPressDragging = false; dragHost.onDragEnd(ev.rawX, ev.rawY); return true }
                if (swiping) {
                    swiping = false
                    // A swipe over a quarter of the width turns the page.
                    val dx = ev.rawX - downX
                    snapToPage(current + if (dx < -width / 4f) 1 else if (dx > width / 4f) -1 else 0)
                }
                return true
            }
            MotionEvent.ACTION_CANCEL -> {
                removeCallbacks(longPressRunnable)
                if (longPressDragging) { longPressDragging = false; dragHost.onDragCancel() }
                swiping = false
                scrollTo(current * width, 0)
                return true
            }
        }
        return super.onTouchEvent(ev)
    }
}
