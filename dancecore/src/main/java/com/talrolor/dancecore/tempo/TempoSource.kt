package com.talrolor.dancecore.tempo

/**
 * 节拍来源抽象：返回“当前时刻”的节拍状态。
 */
fun interface TempoSource {
    /** 当前生效的节拍状态。 */
    fun currentState(): TempoState
}
