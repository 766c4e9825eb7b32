package com.talrolor.mobiledance.dance

/**
 * UI 面板显示所需的状态。
 */
data class DanceUiState(
    val active: Boolean,
    val motionName: String = "",
    val speed: Float = 1f,
    val paused: Boolean = false,
)
