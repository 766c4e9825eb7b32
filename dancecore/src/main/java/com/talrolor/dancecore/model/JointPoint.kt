/*
 * Holds one joint position and its confidence; isFinite is true only when none of the three is NaN
 * or infinite.
 */
package com.talrolor.dancecore.model

/**
 * A joint position with its [confidence].
 */
data class JointPoint(
    val x: Float,
    val y: Float,
    val confidence: Float,
) {
    val isFinite: Boolean get() = x.isFinite() && y.isFinite() && confidence.isFinite()
}
