/*
 * Immutable 2D float vector with component-wise arithmetic; every operator returns a new instance.
 */
package com.talrolor.dancecore.math

import kotlin.math.sqrt

/** 二维向量。 */
data class Vec2(val x: Float, val y: Float) {
    operator fun plus(o: Vec2) = Vec2(x + o.x, y + o.y)
    operator fun minus(o: Vec2) = Vec2(x - o.x, y - o.y)
    operator fun times(s: Float) = Vec2(x * s, y * s)
    operator fun div(s: Float) = Vec2(x / s, y / s)
    /**
     * Unlike Interpolation.lerp, u is not clamped, so values outside 0..1 extrapolate.
     */
    fun lerp(o: Vec2, u: Float) = Vec2(x + (o.x - x) * u, y + (o.y - y) * u)
    fun length(): Float = sqrt(x * x + y * y)
    fun distance(o: Vec2): Float = (this - o).length()
    val isFinite: Boolean get() = x.isFinite() && y.isFinite()

    companion object {
        val ZERO = Vec2(0f, 0f)
    }
}
