/*
 * Callbacks a view uses to hand off an icon's drag gesture or long-press menu.
 */
package com.talrolor.mobiledance.home

interface DragHost {
    fun onDragStart(iconView: IconView, rawX: Float, rawY: Float)
    fun onDragMove(rawX: Float, rawY: Float)
    fun onDragEnd(rawX: Float, rawY: Float)
    fun onDragCancel()
    fun onLongPressMenu(iconView: IconView)
}
