/*
 * Draws one sampled frame of a motion clip as a stick figure. setClip builds a MotionSampler for
 * the clip, and setTime stores the sample time; both call invalidate so that onDraw re-samples
 * into the single shared SkeletonPose. onDraw fits the clip's padded bounds into the view with one
 * uniform scale and centring offsets. It then draws the bones, the faint cross-links, the ball and
 * finally the joint dots, so the dots sit on top.
 */
package com.talrolor.mobiledance.home

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View

import com.talrolor.dancecore.engine.MotionSampler
import com.talrolor.dancecore.math.Bounds
import com.talrolor.dancecore.model.Joint
import com.talrolor.dancecore.model.MotionClip
import com.talrolor.dancecore.model.SkeletonPose

/**
 * 动作预览：按给定时间采样一份 [MotionClip]，用 Canvas 画出骨骼连线、关节点和跟随球，
 * 并按片段包围盒等比缩放居中。
 */
class MotionPreviewView(context: Context) : View(context) {

    /**
     * Reused on every frame: sample overwrites it inside onDraw, so drawing allocates no pose.
     */
    private val pose = SkeletonPose()
    private var clip: MotionClip? = null
    private var sampler: MotionSampler? = null
    /**
     * A negative value means no time has been set; onDraw samples any negative time at 0.
     */
    private var time = -1f

    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(201, 184, 255)
        style = Paint.Style.STROKE
        strokeWidth = dp(2.5f)
        strokeCap = Paint.Cap.ROUND
    }
    private val faintLinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(140, 201, 184, 255)
        style = Paint.Style.STROKE
        strokeWidth = dp(1.5f)
        strokeCap = Paint.Cap.ROUND
    }
    private val jointPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.FILL
    }
    private val ballPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(0xFF, 0xAB, 0x40)
        style = Paint.Style.FILL
    }
    private val ballStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(0xFF, 0xDC, 0xA0)
        style = Paint.Style.STROKE
        strokeWidth = dp(1.5f)
    }

    /** 换一条要看的 clip；传 null 清空。 */
    fun setClip(c: MotionClip?) {
        // This is an identity check, so a different clip object with equal content still gets a
        // new sampler.
        if (clip === c) return
        clip = c
        sampler = c?.let { MotionSampler(it) }
        // Resetting the time keeps the previous clip's time from carrying over, so any
        // non-negative setTime after this triggers a redraw.
        time = -1f
        invalidate()
    }

    /** 设置采样时间，变化时重绘；负值按 0 采样。 */
    fun setTime(t: Float) {
        // Exact float comparison: setting the same time again skips invalidate.
        if (time == t) return
        time = t
        invalidate()
    }

    fun clear() = setClip(null)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val c = clip ?: return
        val s = sampler ?: return
        s.sample(if (time >= 0f) time else 0f, pose)

        // Degenerate bounds, such as all joints on one vertical line, would give an infinite or
        // undefined scale, so the frame is left blank.
        val b = c.bounds.expanded(0.02f)
        if (!b.isValid || b.width <= 0f || b.height <= 0f) return
        val pad = dp(8f)
        // The floor of 1 keeps the scale positive when the view is smaller than the padding.
        val availW = (width - pad * 2f).coerceAtLeast(1f)
        val availH = (height - pad * 2f).coerceAtLeast(1f)
        // The smaller ratio makes the whole box fit. For example, with 300x500 available and
        // bounds of 1x2, the scale is min(300, 250) = 250, the drawn box is 250x500, ox = pad + 25
        // and oy = pad.
        val scale = (availW / b.width).coerceAtMost(availH / b.height)
        val ox = pad + (availW - b.width * scale) * 0.5f
        val oy = pad + (availH - b.height * scale) * 0.5f

        // 躯干 + 手臂 + 腿
        line(canvas, b, scale, ox, oy, Joint.NOSE, Joint.NECK, linePaint)
        line(canvas, b, scale, ox, oy, Joint.NECK, Joint.ROOT, linePaint)
        line(canvas, b, scale, ox, oy, Joint.NECK, Joint.LSHO, linePaint)
        line(canvas, b, scale, ox, oy, Joint.LSHO, Joint.LELB, linePaint)
        line(canvas, b, scale, ox, oy, Joint.LELB, Joint.LWRI, linePaint)
        line(canvas, b, scale, ox, oy, Joint.NECK, Joint.RSHO, linePaint)
        line(canvas, b, scale, ox, oy, Joint.RSHO, Joint.RELB, linePaint)
        line(canvas, b, scale, ox, oy, Joint.RELB, Joint.RWRI, linePaint)
        line(canvas, b, scale, ox, oy, Joint.ROOT, Joint.LHIP, linePaint)
        line(canvas, b, scale, ox, oy, Joint.LHIP, Joint.LKNE, linePaint)
        line(canvas, b, scale, ox, oy, Joint.LKNE, Joint.LANK, linePaint)
        line(canvas, b, scale, ox, oy, Joint.ROOT, Joint.RHIP, linePaint)
        line(canvas, b, scale, ox, oy, Joint.RHIP, Joint.RKNE, linePaint)
        line(canvas, b, scale, ox, oy, Joint.RKNE, Joint.RANK, linePaint)

        // 浅色连线：肩/髋/耳
        line(canvas, b, scale, ox, oy, Joint.LSHO, Joint.RSHO, faintLinePaint)
        line(canvas, b, scale, ox, oy, Joint.LHIP, Joint.RHIP, faintLinePaint)
        line(canvas, b, scale, ox, oy, Joint.NOSE, Joint.LEAR, faintLinePaint)
        line(canvas, b, scale, ox, oy, Joint.NOSE, Joint.REAR, faintLinePaint)

        // 跟随球
        if (pose.hasBall && pose.ballVisibility > 0.04f) {
            val bx = pose.ballX
            val by = pose.ballY
            // The 2dp floor keeps a tiny ball visible at small scales.
            val r = (pose.ballRadius * scale).coerceAtLeast(dp(2f))
            ballPaint.alpha = (255 * pose.ballVisibility).toInt().coerceIn(0, 255)
            ballStrokePaint.alpha = ballPaint.alpha
            // The fill is drawn before the stroke so the outline stays on top of it.
            canvas.drawCircle(px(b, scale, ox, bx), py(b, scale, oy, by), r, ballPaint)
            canvas.drawCircle(px(b, scale, ox, bx), py(b, scale, oy, by), r, ballStrokePaint)
        }

        // 关节点
        jointDot(canvas, b, scale, ox, oy, Joint.NOSE, dp(2.6f))
        jointDot(canvas, b, scale, ox, oy, Joint.NECK, dp(2.2f))
        jointDot(canvas, b, scale, ox, oy, Joint.ROOT, dp(2.2f))
        for (j in listOf(
            Joint.LSHO, Joint.RSHO, Joint.LELB, Joint.RELB, Joint.LWRI, Joint.RWRI,
            Joint.LHIP, Joint.RHIP, Joint.LKNE, Joint.RKNE, Joint.LANK, Joint.RANK,
        )) jointDot(canvas, b, scale, ox, oy, j, dp(1.8f))
    }

    /**
     * The y axis is not flipped: a larger clip y is drawn lower, following Canvas's downward y
     * axis.
     */
    private fun px(b: Bounds, scale: Float, ox: Float, x: Float): Float = (x - b.minX) * scale + ox
    private fun py(b: Bounds, scale: Float, oy: Float, y: Float): Float = (y - b.minY) * scale + oy

    private fun line(canvas: Canvas, b: Bounds, scale: Float, ox: Float, oy: Float, from: Joint, to: Joint, paint: Paint) {
        // A bone is drawn only when both of its ends are present in the sampled pose.
        if (!pose.jointPresent(from) || !pose.jointPresent(to)) return
        canvas.drawLine(
            px(b, scale, ox, pose.xs[from.ordinal]), py(b, scale, oy, pose.ys[from.ordinal]),
            px(b, scale, ox, pose.xs[to.ordinal]), py(b, scale, oy, pose.ys[to.ordinal]),
            paint,
        )
    }

    private fun jointDot(canvas: Canvas, b: Bounds, scale: Float, ox: Float, oy: Float, j: Joint, r: Float) {
        if (!pose.jointPresent(j)) return
        canvas.drawCircle(px(b, scale, ox, pose.xs[j.ordinal]), py(b, scale, oy, pose.ys[j.ordinal]), r, jointPaint)
    }

    /**
     * The paint widths call this during construction, so they use the density at the time the view
     * is created.
     */
    private fun dp(v: Number): Float = v.toFloat() * resources.displayMetrics.density
}
