/*
 * Stateless float helpers for clamping, easing, angle blending and stepping; lerp and
 * lerpAngleShortest clamp u to 0..1.
 */
package com.talrolor.dancecore.math

/** 插值 / 限幅 / 角度运算。 */
object Interpolation {
    fun clamp01(v: Float): Float = if (v <= 0f) 0f else if (v >= 1f) 1f else v

    fun lerp(a: Float, b: Float, u: Float): Float = a + (b - a) * clamp01(u)

    fun smoothstep(t: Float): Float {
        val x = clamp01(t); return x * x * (3f - 2f * x)
    }

    /** 角度最短路径插值（度） */
    fun lerpAngleShortest(aDeg: Float, bDeg: Float, u: Float): Float {
        // Example: from 350 to 10, d = -340 % 360 = -340, wrapped to 20, so the blend moves
        // forward through 360.
        var d = (bDeg - aDeg) % 360f
        if (d > 180f) d -= 360f
        if (d < -180f) d += 360f
        return aDeg + d * clamp01(u)
    }

    /** 角度限幅到 [-limit, limit]（度） */
    fun clampAngle(vDeg: Float, limitDeg: Float): Float {
        val lim = kotlin.math.abs(limitDeg)
        return vDeg.coerceIn(-lim, lim)
    }

    /** 朝目标匀速靠近：每次最多走 maxStep */
    fun stepTowards(current: Float, target: Float, maxStep: Float): Float {
        val d = target - current
        // Snaps exactly to target once within maxStep, so repeated calls never overshoot.
        return if (kotlin.math.abs(d) <= maxStep) target else current + (if (d > 0f) maxStep else -maxStep)
    }

    /** 区间 [a,b] 内把 t 归一化到 0..1 */
    fun fraction(a: Float, b: Float, t: Float): Float {
        val span = b - a
        // A near-zero span returns 0 instead of dividing by almost nothing.
        if (kotlin.math.abs(span) < 1e-6f) return 0f
        return clamp01((t - a) / span)
    }
}
