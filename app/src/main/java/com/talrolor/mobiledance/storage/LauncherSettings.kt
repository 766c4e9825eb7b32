/*
 * Immutable bundle of launcher preferences; each default applies wherever a value is not supplied,
 * and changes are made through copy.
 */
package com.talrolor.mobiledance.storage

data class LauncherSettings(
    val motionId: String = "basketball",
    val autoPlay: Boolean = false,
    val speed: Float = 1.00f,
    val stageScale: Float = 0.65f,
    val iconCount: Int = 24,
    val showLabels: Boolean = true,
    val ballItemId: String? = null,
    val fixedBpm: Int = 120,
    val performanceLock: Boolean = false,
    val reduceMotion: Boolean = false
)
