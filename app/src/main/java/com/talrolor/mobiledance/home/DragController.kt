/*
 * Handles drags and the long-press menu for home icons. A drag lifts the icon, records its image
 * center in window coordinates and shows the remove zone; each move translates the icon so that
 * center follows the finger. On release the drop target is chosen in order: remove zone, dock
 * slot, then a cell on the current workspace page, otherwise the icon snaps back. dragActive, icon
 * and itemId carry state between callbacks, and no drag or menu starts while one is active or home
 * is dancing.
 */
package com.talrolor.mobiledance.home

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.animation.DecelerateInterpolator
import android.widget.PopupMenu
import com.talrolor.mobiledance.R

class DragController(private val context: Context, private val home: HomeController) : DragHost {

    var dragActive = false
        private set
    private var itemId: String? = null
    private var icon: IconView? = null
    /**
     * Translation is the finger position minus this start point, e.g. a start x of 300 and a
     * finger at 340 give translationX 40.
     */
    private var windowStartX = 0f
    private var windowStartY = 0f
    private var menu: PopupMenu? = null

    override fun onDragStart(iconView: IconView, rawX: Float, rawY: Float) {
        if (dragActive || home.isDancing()) return
        dragActive = true
        icon = iconView
        itemId = iconView.itemId
        iconView.elevation = dp(10).toFloat()
        iconView.scaleX = 1.15f; iconView.scaleY = 1.15f
        val loc = IntArray(2); iconView.getLocationInWindow(loc)
        windowStartX = loc[0] + iconView.imageCenterOffsetX()
        windowStartY = loc[1] + iconView.imageCenterOffsetY()
        home.showRemoveZone(true)
        moveTo(rawX, rawY)
    }

    private fun moveTo(rawX: Float, rawY: Float) {
        val v = icon ?: return
        v.translationX = rawX - windowStartX
        v.translationY = rawY - windowStartY
    }

    override fun onDragMove(rawX: Float, rawY: Float) {
        if (!dragActive) return
        moveTo(rawX, rawY)
        home.updateRemoveZoneHighlight(insideRemoveZone(rawX, rawY))
    }

    override fun onDragEnd(rawX: Float, rawY: Float) {
        if (!dragActive) return
        // Cleared before the early returns, so the drag always ends even if icon or itemId is
        // missing.
        dragActive = false
        // Read before the zone is hidden: a hidden zone has no rect.
        val inRemoveZone = insideRemoveZone(rawX, rawY)
        home.showRemoveZone(false)
        val view = icon ?: return
        val id = itemId ?: return
        // The remove zone is checked first, so it wins where it overlaps the dock or pager.
        if (inRemoveZone) {
            resetIcon(view); home.removeFromDesktop(id); return
        }
        val dockRect = home.dockWindowRect()
        if (dockRect.contains(rawX.toInt(), rawY.toInt())) {
            // Only x is needed because a dock slot depends on x alone; a null slot falls through
            // to the pager check.
            val localX = rawX - dockRect.left
            val slot = home.dockSlotAt(localX)
            if (slot != null) { commitWithReturn(view) { home.relocateToDock(id, slot) }; return }
        }
        val pagerRect = home.pagerWindowRect()
        val page = home.currentPageView()
        if (page != null && pagerRect.contains(rawX.toInt(), rawY.toInt())) {
            val localX = rawX - pagerRect.left
            val localY = rawY - pagerRect.top
            val cell = page.cellAt(localX, localY)
            if (cell != null) {
                val currentCell = page.cellOf(id)
                // Dropping on its own cell just restores the icon without relocating it.
                if (currentCell != cell) {
                    commitWithReturn(view) { home.relocateToWorkspace(id, page.pageId, cell.first, cell.second) }
                } else {
                    resetIcon(view)
                }
                return
            }
        }
        resetIcon(view)
    }

    override fun onDragCancel() {
        if (!dragActive) return
        dragActive = false
        home.showRemoveZone(false)
        icon?.let(::resetIcon)
    }

    override fun onLongPressMenu(iconView: IconView) {
        if (dragActive || home.isDancing()) return
        val id = iconView.itemId
        val appKey = iconView.appKey
        // The package is the part before '/' of componentFlat, or of the item id when the view has
        // no appKey.
        val pkg = appKey?.componentFlat?.substringBefore('/') ?: id.substringBefore('/')
        // Only a successful lookup reporting a system app hides Uninstall; apps that cannot be
        // looked up get it.
        val isSystem = appKey?.let { home.appForKey(it)?.isSystem } == true
        menu?.dismiss()
        val popup = PopupMenu(context, iconView)
        popup.menu.apply {
            add(0, MENU_REMOVE, 0, context.getString(R.string.icon_menu_remove))
            add(0, MENU_APP_INFO, 1, context.getString(R.string.icon_menu_app_info))
            if (!isSystem) add(0, MENU_UNINSTALL, 2, context.getString(R.string.icon_menu_uninstall))
        }
        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                MENU_REMOVE -> { home.removeFromDesktop(id); true }
                MENU_APP_INFO -> { openAppInfo(pkg); true }
                MENU_UNINSTALL -> { requestUninstall(pkg); true }
                else -> false
            }
        }
        menu = popup
        popup.show()
    }

    fun dismissMenu() { menu?.dismiss(); menu = null }

    private fun openAppInfo(pkg: String) {
        runCatching {
            // NEW_TASK lets this start from a context that is not an Activity; runCatching drops
            // failures such as no activity handling the intent.
            context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$pkg")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    private fun requestUninstall(pkg: String) {
        runCatching {
            context.startActivity(Intent(Intent.ACTION_DELETE, Uri.parse("package:$pkg")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    /**
     * Runs commit first, then animates translation from the drop offset to zero over 130 ms; at f
     * = 0.5 a 40 px offset is 20 px, and the end listener restores scale and elevation.
     */
    private fun commitWithReturn(v: IconView, commit: () -> Unit) {
        val startTx = v.translationX; val startTy = v.translationY
        // Cancelling a running animation fires its end listener, which resets that earlier icon.
        animator?.cancel()
        animator = ValueAnimator.ofFloat(1f, 0f).apply {
            duration = 130
            interpolator = DecelerateInterpolator()
            addUpdateListener { a ->
                val f = a.animatedValue as Float
                v.translationX = startTx * f; v.translationY = startTy * f
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) { resetIcon(v) }
            })
        }
        // Held locally so the animator built here is the one started even if the field changes
        // during commit.
        val anim = animator
        commit()
        anim?.start()
    }

    private fun resetIcon(v: IconView) {
        animator?.cancel(); animator = null
        v.translationX = 0f; v.translationY = 0f; v.scaleX = 1f; v.scaleY = 1f; v.elevation = 0f
    }

    fun cancel() { dismissMenu(); onDragCancel() }
    private var animator: ValueAnimator? = null
    private fun insideRemoveZone(rawX: Float, rawY: Float) = home.removeZoneWindowRect()?.contains(rawX.toInt(), rawY.toInt()) == true
    private fun dp(v: Number) = (v.toFloat() * context.resources.displayMetrics.density).toInt()

    private companion object { const val MENU_REMOVE = 1; const val MENU_APP_INFO = 2; const val MENU_UNINSTALL = 3 }
}
