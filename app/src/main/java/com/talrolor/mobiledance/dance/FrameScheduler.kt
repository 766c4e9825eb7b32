/*
 * Drives a render callback from Choreographer vsync, with optional throttling. start posts the
 * callback. Each doFrame either skips or renders, then reposts only if the generation it captured
 * still matches. stop bumps the generation and removes the callback, so a frame already dispatched
 * cannot repost. A render exception stops scheduling and is passed to onRenderError.
 */
package com.talrolor.mobiledance.dance

import android.view.Choreographer

/**
 * 基于 Choreographer 的 vsync 渲染调度器。
 *
 * - [frameIntervalNanos] 为节流间隔；非正值表示不节流，按系统 vsync。
 * - [stop] 用世代计数丢弃「已出队仍在执行」的旧回调 + removeFrameCallback，
 *   stop 后不再触发渲染。
 * - 渲染异常立即停止调度并经 [onRenderError] 回传。
 */
class FrameScheduler(
    private val render: (frameTimeNanos: Long) -> Unit,
    private val onRenderError: (Exception) -> Unit,
) : Choreographer.FrameCallback {

    private val choreographer = Choreographer.getInstance()

    /** vsync 节流间隔（纳秒）。≤0 表示不节流。 */
    var frameIntervalNanos: Long = 0L

    private var lastRenderNanos = 0L
    /**
     * -1 means no callback is pending. Otherwise it holds the generation captured at post time,
     * which repostIfCurrent checks against generation.
     */
    private var postedGeneration = -1
    private var generation = 0

    val running: Boolean get() = postedGeneration >= 0

    fun start() {
        if (running) return            // 已在调度中，幂等
        lastRenderNanos = 0L           // 首帧不节流，立即作画
        postedGeneration = generation
        choreographer.postFrameCallback(this)
    }

    fun stop() {
        postedGeneration = -1
        generation++                   // 旧回调自检失效
        choreographer.removeFrameCallback(this)
    }

    override fun doFrame(frameTimeNanos: Long) {
        if (postedGeneration < 0) return    // stop() 之后的僵尸回调，丢弃
        val g = postedGeneration
        postedGeneration = -1

        val interval = frameIntervalNanos
        // Example: with a 33,333,333 ns interval, a vsync 16.7 ms after the last render is skipped
        // and reposted, and the next one renders. A lastRenderNanos of 0 lets the first frame
        // through.
        if (interval > 0L && lastRenderNanos != 0L && frameTimeNanos - lastRenderNanos < interval) {
            repostIfCurrent(g)              // 还没到该画的时刻，连 render 都不触发
            return
        }
        lastRenderNanos = frameTimeNanos
        try {
            render(frameTimeNanos)
        } catch (e: Exception) {
            stop()
            onRenderError(e)
            return
        }
        repostIfCurrent(g)
    }

    private fun repostIfCurrent(g: Int) {
        if (g != generation) return     // 渲染期间被 stop（或又一个 start）
        postedGeneration = g
        choreographer.postFrameCallback(this)
    }
}
