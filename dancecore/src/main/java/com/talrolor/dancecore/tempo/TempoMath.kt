/*
 * The factor is bpm divided by the reference BPM (raised to at least 30), clamped to 0.75–1.4.
 */
package com.talrolor.dancecore.tempo

/** BPM → 播放倍率 的统一换算。 */
object TempoMath {
    const val MIN_FACTOR = 0.75f
    const val MAX_FACTOR = 1.4f

    fun factorFor(bpm: Float, referenceBpm: Int): Float =
        (bpm / referenceBpm.coerceAtLeast(30)).coerceIn(MIN_FACTOR, MAX_FACTOR)
}
