package com.talrolor.dancecore.model

/**
 * The ball state for a frame: centre [x]/[y], [relativeRadius] and [visibility].
 */
data class BallState(
    val x: Float,
    val y: Float,
    val relativeRadius: Float,
    val visibility: Float,
)
