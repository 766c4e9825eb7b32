package com.talrolor.dancecore.model

/**
 * One sampled frame at time [t], with its joints and optional ball.
 */
data class MotionFrame(
    val t: Float,
    val joints: Map<Joint, JointPoint>,
    val ball: BallState? = null,
)
