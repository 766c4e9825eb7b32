/*
 * Bundles a named motion's timing, looping and ball flags with its sampled frames, and derives one
 * box enclosing every finite joint and every ball across all frames.
 */
package com.talrolor.dancecore.model

import com.talrolor.dancecore.math.Bounds

data class MotionClip(
    val id: String,
    val name: String,
    val nameEn: String = "",
    val durationSec: Float,
    val referenceBpm: Int,
    val loop: Boolean,
    val hasBall: Boolean,
    val frames: List<MotionFrame>,
) {
    /** Extent of all finite joints and balls across all frames, lazily computed. */
    val bounds: Bounds by lazy {
        var b = Bounds.EMPTY
        for (f in frames) {
            // A joint with any NaN or infinite value, confidence included, adds nothing to the
            // box.
            for (jp in f.joints.values) if (jp.isFinite) {
                b = b.union(Bounds(jp.x, jp.y, jp.x, jp.y))
            }
            // A ball adds a square reaching relativeRadius on each side of its centre, e.g. centre
            // (0.5, 0.5) and radius 0.1 give 0.4 to 0.6 on both axes.
            f.ball?.let {
                b = b.union(
                    Bounds(
                        it.x - it.relativeRadius, it.y - it.relativeRadius,
                        it.x + it.relativeRadius, it.y + it.relativeRadius,
                    ),
                )
            }
        }
        b
    }
}
