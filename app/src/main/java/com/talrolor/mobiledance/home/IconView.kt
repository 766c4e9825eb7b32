/*
 * Draws one launcher icon cell: a centered square image with a one-line label beneath it, sized
 * from the cell and not from its content. Callers fill it with bind, set the picture separately
 * through setIconDrawable, and get taps through clickHandler unless interactionBlocked is set.
 * onMeasure fixes the image size that onLayout, the center-offset helpers and
 * transformedBoundsInWindow all read, so those give meaningful values only after a measure pass.
 */
package com.talrolor.mobiledance.home

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.talrolor.mobiledance.launcher.AppKey

import kotlin.math.min
import kotlin.math.roundToInt

class IconView(context: Context) : FrameLayout(context) {
    var itemId: String = ""
        private set
    var appKey: AppKey? = null
        private set
    var label: String = ""
        private set
    /**
     * Receives this view on click; the listener set in init checks interactionBlocked first, so it
     * never runs while blocked.
     */
    var clickHandler: ((IconView) -> Unit)? = null

    /**
     * Blocking also makes the view non-clickable and hides its whole subtree from accessibility;
     * unblocking restores clickability and automatic importance.
     */
    var interactionBlocked: Boolean = false
        set(value) {
            field = value
            isClickable = !value
            importantForAccessibility = if (value) View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
                                        else View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
        }

    val imageView: ImageView = ImageView(context).apply {
        scaleType = ImageView.ScaleType.CENTER_INSIDE
        isDuplicateParentStateEnabled = false
    }

    val labelView: TextView = TextView(context).apply {
        textSize = 11f
        setTextColor(Color.WHITE)
        setShadowLayer(2f, 0f, 1f, Color.argb(150, 0, 0, 0))
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
        gravity = Gravity.CENTER_HORIZONTAL
        maxLines = 1
        setSingleLine(true)
        ellipsize = TextUtils.TruncateAt.END
        isDuplicateParentStateEnabled = false
    }

    /**
     * Written in onMeasure and read by onLayout and the offset helpers; both stay 0 until the
     * first measure.
     */
    private var imageSizePx = 0
    private var labelHeightPx = 0

    init {
        clipChildren = false
        clipToPadding = false
        isClickable = true
        isFocusable = true
        addView(imageView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(labelView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        setOnClickListener { if (!interactionBlocked) clickHandler?.invoke(this) }
    }

    fun bind(itemId: String, key: AppKey, label: String, showLabel: Boolean) {
        this.itemId = itemId
        this.appKey = key
        this.label = label
        labelView.text = label
        contentDescription = label
        // INVISIBLE rather than GONE keeps the label measured, so labelHeightPx stays valid either
        // way.
        labelView.visibility = if (showLabel) VISIBLE else INVISIBLE
    }

    fun setIconDrawable(drawable: Drawable?) { imageView.setImageDrawable(drawable) }
    fun setShowLabel(show: Boolean) { labelView.visibility = if (show) VISIBLE else INVISIBLE }

    /**
     * Takes exactly the size the parent offers, whatever the spec mode, so the parent must pass
     * real bounds.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val cw = MeasureSpec.getSize(widthMeasureSpec)
        val ch = MeasureSpec.getSize(heightMeasureSpec)
        // Uses 62% of the shorter side, clamped to 32..64dp; e.g. a 100x120px cell at density 2
        // gives 62px, raised to the 64px minimum.
        imageSizePx = (min(cw, ch) * 0.62f).roundToInt().coerceIn(dp(32), dp(64))
        val imgSpec = MeasureSpec.makeMeasureSpec(imageSizePx, MeasureSpec.EXACTLY)
        imageView.measure(imgSpec, imgSpec)

        // The width limit matches the 3dp side insets used in onLayout; coerceAtLeast keeps tiny
        // cells from producing a negative size.
        val labelSpecW = MeasureSpec.makeMeasureSpec((cw - dp(6)).coerceAtLeast(0), MeasureSpec.AT_MOST)
        val labelSpecH = MeasureSpec.makeMeasureSpec(dp(20), MeasureSpec.AT_MOST)
        labelView.measure(labelSpecW, labelSpecH)
        labelHeightPx = labelView.measuredHeight
        setMeasuredDimension(cw, ch)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // The image sits 6% down from the top, centered horizontally, and the label starts 2dp
        // below it.
        val imageTop = (height * 0.06f).roundToInt()
        val imageLeft = (width - imageSizePx) / 2
        imageView.layout(imageLeft, imageTop, imageLeft + imageSizePx, imageTop + imageSizePx)

        val labelTop = imageTop + imageSizePx + dp(2)
        // The label spans the full inset width even if it measured narrower, so its
        // CENTER_HORIZONTAL gravity centers the text.
        labelView.layout(dp(3), labelTop, width - dp(3), labelTop + labelHeightPx)
    }

    fun imageCenterOffsetX(): Float = width * 0.5f
    /**
     * Repeats the onLayout math without rounding; e.g. height 120 and image 64 give 7.2 + 32 =
     * 39.2.
     */
    fun imageCenterOffsetY(): Float = height * 0.06f + imageSizePx * 0.5f
    fun imageSize(): Int = imageSizePx

    /**
     * Adds the scaled center offsets to the window position, then builds a square around that
     * point whose half-side covers the icon's corners; e.g. a 64px image at scale 1 gives half ≈
     * 45.26, about 91px across.
     */
    fun transformedBoundsInWindow(): Rect {
        val loc = IntArray(2)
        getLocationInWindow(loc)
        val cx = loc[0] + imageCenterOffsetX() * scaleX
        val cy = loc[1] + imageCenterOffsetY() * scaleY
        // 1.4143 ≈ √2: half-diagonal of the scaled icon square
        val half = (imageSizePx * 0.5f) * min(scaleX, scaleY) * 1.4143f
        return Rect((cx - half).roundToInt(), (cy - half).roundToInt(), (cx + half).roundToInt(), (cy + half).roundToInt())
    }

    /**
     * Converts dp to pixels with the current density, rounding to nearest; e.g. dp(6) at density
     * 2.75 is 16.5, rounded to 17.
     */
    private fun dp(v: Number): Int = (v.toFloat() * resources.displayMetrics.density).roundToInt()
}
