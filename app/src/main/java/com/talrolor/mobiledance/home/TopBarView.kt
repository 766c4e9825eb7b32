/*
 * Shows a top bar whose single row of controls is swapped between a home layout (clock and date,
 * apps, settings with an update badge, start, exit) and a dance layout (motion name, next, speed,
 * pause or resume, stop). Each tap forwards to a nullable callback property, so a tap does nothing
 * until the owner assigns that callback. The init block builds the views but leaves the row empty,
 * so the owner must call setNormalMode or setDanceMode before any control appears. Measuring and
 * layout keep the row 56 dp tall below the top padding, so top padding adds height instead of
 * shrinking the row.
 */
package com.talrolor.mobiledance.home

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextClock
import android.widget.TextView
import com.talrolor.mobiledance.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class TopBarView(context: Context) : FrameLayout(context) {

    /**
     * The click listeners in init read these callbacks at tap time, so the owner can assign or
     * replace them at any point after construction.
     */
    var onStartDance: (() -> Unit)? = null
    var onOpenSettings: (() -> Unit)? = null
    var onOpenDrawer: (() -> Unit)? = null
    var onNextDance: (() -> Unit)? = null
    var onPauseResume: (() -> Unit)? = null
    var onStopDance: (() -> Unit)? = null
    var onSpeedTap: (() -> Unit)? = null
    var onExit: (() -> Unit)? = null

    /**
     * Both mode setters clear and refill this row, and it is the only child this view measures and
     * lays out.
     */
    private val content = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(14), 0, dp(14), 0)
    }

    // Left side: clock + date.
    private val clockBox = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_VERTICAL
    }
    private val clockView = TextClock(context).apply {
        format12Hour = "hh:mm"
        format24Hour = "HH:mm"
        textSize = 22f
        setTextColor(Color.WHITE)
        setShadowLayer(3f, 0f, 1f, Color.argb(140, 0, 0, 0))
        typeface = Typeface.DEFAULT_BOLD
    }
    private val dateView = TextView(context).apply {
        textSize = 11f
        setTextColor(Color.argb(230, 255, 255, 255))
        setShadowLayer(2f, 0f, 1f, Color.argb(140, 0, 0, 0))
    }

    private val startButton = makeButton(context.getString(R.string.topbar_start))
    private val settingsButton = makeButton(context.getString(R.string.topbar_settings))
    /**
     * Declared without an initializer and assigned in init, which runs after settingsButton and
     * updateBadge are created and can therefore nest them.
     */
    private val settingsWrapper: FrameLayout
    /**
     * Has no text and stays hidden until setUpdateBadge(true) is called.
     */
    private val updateBadge = TextView(context).apply {
        gravity = Gravity.CENTER
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(Color.rgb(232, 60, 60))
        }
        visibility = View.GONE
    }
    private val drawerButton = makeButton(context.getString(R.string.topbar_apps))
    private val exitButton = makeButton(context.getString(R.string.topbar_exit)).apply {
        background = GradientDrawable().apply {
            setColor(Color.argb(200, 176, 40, 40))
            cornerRadius = dp(20).toFloat()
        }
    }

    // Dance-mode controls.
    private val nextButton = makeButton(context.getString(R.string.topbar_next))
    private val pauseButton = makeButton(context.getString(R.string.topbar_pause))
    private val stopButton = makeButton(context.getString(R.string.topbar_stop))
    /**
     * Placeholder text until setDanceMode or updateSpeed writes the formatted speed.
     */
    private val speedButton = makeButton("1.0×")
    private val motionLabel = TextView(context).apply {
        textSize = 12f
        setTextColor(Color.argb(220, 255, 255, 255))
        setShadowLayer(2f, 0f, 1f, Color.argb(140, 0, 0, 0))
        gravity = Gravity.CENTER
    }

    private var danceMode = false

    init {
        // Settings button with the update badge in its top-right corner.
        settingsWrapper = FrameLayout(context).apply {
            addView(settingsButton, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
            // The badge is a fixed 15 dp circle pinned to the wrapper's top-end corner, drawn over
            // the settings button because it is added second.
            addView(updateBadge, LayoutParams(dp(15), dp(15), Gravity.TOP or Gravity.END))
        }
        // Don't clip children to this view's bounds.
        clipChildren = false
        clockBox.addView(clockView)
        clockBox.addView(dateView)
        addView(content, LayoutParams(LayoutParams.MATCH_PARENT, dp(56)))
        startButton.setOnClickListener { onStartDance?.invoke() }
        settingsButton.setOnClickListener { onOpenSettings?.invoke() }
        drawerButton.setOnClickListener { onOpenDrawer?.invoke() }
        nextButton.setOnClickListener { onNextDance?.invoke() }
        pauseButton.setOnClickListener { onPauseResume?.invoke() }
        stopButton.setOnClickListener { onStopDance?.invoke() }
        speedButton.setOnClickListener { onSpeedTap?.invoke() }
        exitButton.setOnClickListener { onExit?.invoke() }
        // The date is set only here and when the owner calls updateDate; unlike TextClock it does
        // not refresh on its own, so it shows the old day after midnight until that call.
        updateDate()
    }

    fun updateDate() {
        // The pattern comes from a string resource, so each locale can supply its own date layout.
        val fmt = SimpleDateFormat(context.getString(R.string.topbar_date_format), Locale.getDefault())
        dateView.text = fmt.format(Date())
    }

    /**
     * Ignores heightMeasureSpec and reports paddingTop plus 56 dp; for example a 24 dp top padding
     * gives an 80 dp bar with the row filling 24 to 80 dp.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        content.measure(
            MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(dp(56), MeasureSpec.EXACTLY)
        )
        setMeasuredDimension(w, paddingTop + dp(56))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Uses the full width and starts the row below the top padding, so left and right padding
        // of this view are not applied.
        content.layout(0, paddingTop, width, paddingTop + dp(56))
    }

    /**
     * Calling removeAllViews first lets this run repeatedly, since re-adding a view that still has
     * a parent throws IllegalStateException. The clock box takes weight 1 and pushes the buttons
     * to the end.
     */
    fun setNormalMode() {
        danceMode = false
        content.removeAllViews()
        content.addView(clockBox, LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        content.addView(drawerButton, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        content.addView(settingsWrapper, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        content.addView(startButton, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        content.addView(exitButton, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
    }

    fun setUpdateBadge(show: Boolean) {
        updateBadge.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * Sets the label and button texts, then rebuilds the row; the motion label's weight of 1 takes
     * all leftover width, so long names are squeezed rather than pushing buttons off screen.
     */
    fun setDanceMode(motionName: String, speed: Float, paused: Boolean) {
        danceMode = true
        motionLabel.text = motionName
        // One decimal in the default locale, rounding half up: 1.25 shows as "1.3×", or "1,3×"
        // where a comma is the decimal mark.
        speedButton.text = String.format(Locale.getDefault(), "%.1f×", speed)
        pauseButton.text = context.getString(if (paused) R.string.topbar_resume else R.string.topbar_pause)
        content.removeAllViews()
        content.addView(motionLabel, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        content.addView(nextButton, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        content.addView(speedButton, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        content.addView(pauseButton, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        content.addView(stopButton, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
    }

    /**
     * Changes only the label, without rebuilding the row as setDanceMode does.
     */
    fun updatePaused(paused: Boolean) {
        pauseButton.text = context.getString(if (paused) R.string.topbar_resume else R.string.topbar_pause)
    }

    fun updateSpeed(speed: Float) {
        speedButton.text = String.format(Locale.getDefault(), "%.1f×", speed)
    }

    /**
     * Gives every control the same 14 sp white text on a rounded purple pill with a 64 dp minimum
     * width; the exit button replaces only the background colour.
     */
    private fun makeButton(text: String): TextView {
        return TextView(context).apply {
            this.text = text
            textSize = 14f
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            minWidth = dp(64)
            setPadding(dp(14), 0, dp(14), 0)
            background = GradientDrawable().apply {
                setColor(Color.argb(200, 108, 77, 246))
                cornerRadius = dp(20).toFloat()
            }
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(40))
            isClickable = true
            isFocusable = true
            elevation = dp(2).toFloat()
        }
    }

    /**
     * Multiplies by screen density and truncates toward zero, so 15 dp at density 1.5 gives 22.5
     * and becomes 22 pixels.
     */
    private fun dp(v: Number): Int = (v.toFloat() * resources.displayMetrics.density).toInt()
}
