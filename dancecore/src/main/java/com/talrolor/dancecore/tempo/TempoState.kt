package com.talrolor.dancecore.tempo

/** 当前生效的节拍状态（不可变快照）。 */
data class TempoState(
    val bpm: Float,
    val confidence: Float,
    val factor: Float        // 播放倍率
)
