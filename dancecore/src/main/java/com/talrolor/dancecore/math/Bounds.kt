/*
 * Axis-aligned float box, grown by union and expanded, and built from points by fromPoints.
 */
package com.talrolor.dancecore.math

import kotlin.math.max
import kotlin.math.min

/** 轴对齐包围盒。 */
data class Bounds(
    val minX: Float, val minY: Float, val maxX: Float, val maxY: Float
) {
    val width get() = maxX - minX
    val height get() = maxY - minY
    val centerX get() = (minX + maxX) * 0.5f
    val centerY get() = (minY + maxY) * 0.5f

    fun union(o: Bounds) = Bounds(
        min(minX, o.minX), min(minY, o.minY), max(maxX, o.maxX), max(maxY, o.maxY)
    )

    fun expanded(margin: Float) =
        Bounds(minX - margin, minY - margin, maxX + margin, maxY + margin)

    fun contains(p: Vec2) = p.x in minX..maxX && p.y in minY..maxY

    /**
     * All edges must be finite, so EMPTY and fromPoints over no points are invalid, while a
     * zero-size box is still valid.
     */
    val isValid: Boolean
        get() = width >= 0f && height >= 0f && minX.isFinite() && minY.isFinite()
                && maxX.isFinite() && maxY.isFinite()

    companion object {
        val EMPTY = Bounds(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY,
            Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY)

        fun fromPoints(points: Iterable<Vec2>): Bounds {
            // Starting from the inverted infinite EMPTY lets the first point set every edge; with
            // no points EMPTY itself is returned.
            var b = EMPTY
            for (p in points) {
                b = Bounds(min(b.minX, p.x), min(b.minY, p.y), max(b.maxX, p.x), max(b.maxY, p.y))
            }
            return b
        }
    }
}
