/*
 * One home-screen page: a cols x rows grid of icons, one IconView per item id, each measured to
 * its cell and laid out at (cellX, cellY). Children may draw outside their cells, since the dance
 * moves them by translation. cellAt maps page-local coordinates back to a cell.
 */
package com.talrolor.mobiledance.home

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.ViewGroup
import com.talrolor.mobiledance.launcher.AppKey
import com.talrolor.mobiledance.storage.WorkspaceItemEntity

class WorkspacePageView(
    context: Context,
    val pageId: String,
    private val cols: Int,
    val rows: Int,
    private val onIconClick: (IconView) -> Unit,
) : ViewGroup(context) {

    /** What the icons show: labels and drawables by key, and whether labels are visible. */
    class IconContent(
        val labels: Map<AppKey, String>,
        val icons: Map<AppKey, Drawable>,
        val showLabels: Boolean,
    )

    private val itemViews = linkedMapOf<String, IconView>()
    private val itemCells = mutableMapOf<String, Pair<Int, Int>>()

    init {
        clipChildren = false
        clipToPadding = false
    }

    fun setItems(items: List<WorkspaceItemEntity>, content: IconContent) {
        val ids = items.map { it.itemId }.toSet()
        itemViews.filterKeys { it !in ids }.forEach { (id, view) -> removeView(view); itemViews.remove(id); itemCells.remove(id) }
        items.forEach { item ->
            itemCells[item.itemId] = item.cellX to item.cellY
            val v = itemViews.getOrPut(item.itemId) { IconView(context).also { it.clickHandler = onIconClick; addView(it) } }
            val key = AppKey(item.componentFlat, item.userSerial)
            v.bind(item.itemId, key, content.labels[key] ?: item.componentFlat.substringAfterLast('/'), content.showLabels)
            content.icons[key]?.let { v.setIconDrawable(it) }
        }
        requestLayout()
    }

    fun iconViews(): Collection<IconView> = itemViews.values

    fun cellOf(itemId: String): Pair<Int, Int>? = itemCells[itemId]

    /** The cell under page-local (x, y), or null outside the page. */
    fun cellAt(x: Float, y: Float): Pair<Int, Int>? {
        if (x < 0 || y < 0 || x >= width || y >= height) return null
        return (x / (width / cols.toFloat())).toInt().coerceIn(0, cols - 1) to
            (y / (height / rows.toFloat())).toInt().coerceIn(0, rows - 1)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec); val h = MeasureSpec.getSize(heightMeasureSpec)
        val cellW = MeasureSpec.makeMeasureSpec(w / cols, MeasureSpec.EXACTLY)
        val cellH = MeasureSpec.makeMeasureSpec(h / rows, MeasureSpec.EXACTLY)
        itemViews.values.forEach { it.measure(cellW, cellH) }
        setMeasuredDimension(w, h)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val cellW = width / cols; val cellH = height / rows
        itemViews.forEach { (id, v) ->
            val (x, y) = itemCells[id] ?: return@forEach
            v.layout(x * cellW, y * cellH, x * cellW + v.measuredWidth, y * cellH + v.measuredHeight)
        }
    }
}
