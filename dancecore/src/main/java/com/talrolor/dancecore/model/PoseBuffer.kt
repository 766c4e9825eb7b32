/*
 * Keeps a fixed count of icon poses as five parallel float arrays, so whole sets can be copied or
 * blended index by index without creating a pose object per icon. set and get convert one index to
 * and from IconPose, while lerpInto and copyFrom rewrite every index from other buffers that must
 * hold at least capacity entries.
 */
package com.talrolor.dancecore.model

/**
 * Poses stored as parallel primitive float arrays indexed by position. Sized once.
 */
class PoseBuffer(val capacity: Int) {
    val cx = FloatArray(capacity)
    val cy = FloatArray(capacity)
    val rotationDeg = FloatArray(capacity)
    val scale = FloatArray(capacity)
    val alpha = FloatArray(capacity)

    /**
     * Alpha starts at 1 while the other arrays stay 0, so an unset pose sits at the origin with
     * zero scale but full alpha.
     */
    init {
        for (i in 0 until capacity) alpha[i] = 1f
    }

    operator fun set(i: Int, pose: IconPose) {
        cx[i] = pose.cx; cy[i] = pose.cy; rotationDeg[i] = pose.rotationDeg
        scale[i] = pose.scale; alpha[i] = pose.alpha
    }

    fun get(i: Int): IconPose =
        IconPose(cx[i], cy[i], rotationDeg[i], scale[i], alpha[i])

    /** Linear interpolate [from]→[to] at factor [u] into this buffer; rotation takes the shortest arc. */
    fun lerpInto(from: PoseBuffer, to: PoseBuffer, u: Float) {
        for (i in 0 until capacity) {
            cx[i] = from.cx[i] + (to.cx[i] - from.cx[i]) * u
            cy[i] = from.cy[i] + (to.cy[i] - from.cy[i]) * u
            // The blended angle is not wrapped afterwards: from 350 to 10 at u = 0.5 gives 350 +
            // 20 × 0.5 = 360.
            rotationDeg[i] = from.rotationDeg[i] +
                shortestAngleDelta(from.rotationDeg[i], to.rotationDeg[i]) * u
            scale[i] = from.scale[i] + (to.scale[i] - from.scale[i]) * u
            alpha[i] = from.alpha[i] + (to.alpha[i] - from.alpha[i]) * u
        }
    }

    fun copyFrom(o: PoseBuffer) {
        System.arraycopy(o.cx, 0, cx, 0, capacity)
        System.arraycopy(o.cy, 0, cy, 0, capacity)
        System.arraycopy(o.rotationDeg, 0, rotationDeg, 0, capacity)
        System.arraycopy(o.scale, 0, scale, 0, capacity)
        System.arraycopy(o.alpha, 0, alpha, 0, capacity)
    }

    companion object {
        /** Shortest-arc angle delta in degrees, in [-180, 180]. */
        fun shortestAngleDelta(fromDeg: Float, toDeg: Float): Float {
            // Kotlin's % keeps the dividend's sign, so d starts inside (-360, 360) and one wrap
            // brings it into range: from 350 to 10 gives -340, then 20.
            var d = (toDeg - fromDeg) % 360f
            if (d > 180f) d -= 360f
            if (d < -180f) d += 360f
            return d
        }
    }
}
