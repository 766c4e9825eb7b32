package com.talrolor.dancecore.model

/**
 * A single icon pose: centre [cx]/[cy], rotation in degrees, [scale] and [alpha].
 */
data class IconPose(
    val cx: Float,
    val cy: Float,
    val rotationDeg: Float,
    val scale: Float,
    val alpha: Float,
)
