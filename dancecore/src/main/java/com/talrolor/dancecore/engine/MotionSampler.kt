/*
 * Turns a list of timed motion frames into one skeleton pose for any clip time, writing into a
 * caller-supplied SkeletonPose so nothing is allocated per frame. sample first normalises the time
 * by looping or clamping, then binary-searches the precomputed frame times. It either copies one
 * frame or blends the two frames around the time. Each joint passes through validPoint, joints
 * missing on both sides get fixed fallback positions with zero confidence, and the ball is handled
 * after the joints. Frame times must be sorted ascending for the search to work.
 */
package com.talrolor.dancecore.engine

import com.talrolor.dancecore.model.Joint
import com.talrolor.dancecore.model.JointPoint
import com.talrolor.dancecore.model.MotionClip
import com.talrolor.dancecore.model.MotionFrame
import com.talrolor.dancecore.model.SkeletonPose

/**
 * 核心采样器 —— 给定“裁剪时间”，输出一帧骨骼姿态。
 *
 * 规则：
 *  - 低置信度（<0.15）或非有限的关节视为缺失；
 *  - 缺失关节写入固定的默认位置，confidence 设为 0；
 *  - loop：时间对时长取模；非 loop：钳制在 [0, durationSec]；
 *  - 球丢失：hasBall=false，由调用方负责隐藏/复位球 icon。
 *
 * 与平台无关，也不依赖 Jetpack / Android 类型。
 */
class MotionSampler(private val clip: MotionClip) {

    /**
     * 预计算各帧时间，便于二分查找。
     */
    private val times: FloatArray = FloatArray(clip.frames.size) { clip.frames[it].t }

    /**
     * Joints with confidence below 0.15 are treated like absent ones, while exactly 0.15 is kept.
     */
    private val lowConf = 0.15f

    /**
     * 按 [clipTime] 秒插值，写入 [out]。
     *
     * @param clipTime 相对于裁剪起点的秒数。
     * @param out      复用的缓冲，避免每帧分配。
     */
    fun sample(clipTime: Float, out: SkeletonPose) {
        val t = resolveClipTime(clipTime)
        // For example, times [0, 0.5, 1.0] and t = 0.7 give i = 2, which blends frames 1 and 2 at
        // u = 0.4. t = 1.0 gives i = 3 and copies the last frame.
        val i = upperBound(times, t)
        when {
            // i is 0 only when t lies before the first frame time, so the first frame is used
            // unblended.
            i <= 0                -> writeFrame(0, out)
            i >= times.size       -> writeFrame(times.size - 1, out)
            else -> {
                val a = clip.frames[i - 1]
                val b = clip.frames[i]
                val span = b.t - a.t
                // Two frames with the same time give span 0, and u = 0 then takes frame a instead
                // of dividing by zero.
                val u = if (span > 0f) (t - a.t) / span else 0f
                blendFrames(a, b, u, out)
            }
        }
    }

    /** 采样到新建的 SkeletonPose。*/
    fun sampleNew(clipTime: Float): SkeletonPose {
        val o = SkeletonPose(); sample(clipTime, o); return o
    }

    /** 处理 loop / 钳制，返回合法的“裁剪时间”。*/
    fun resolveClipTime(clipTime: Float): Float {
        // NaN or infinite input is treated as 0.
        val t = if (!clipTime.isNaN() && !clipTime.isInfinite()) clipTime else 0f
        if (!clip.loop) {
            // Non-looping clips hold the first or last pose outside the clip; for example, −2
            // becomes 0.
            return t.coerceIn(0f, clip.durationSec)
        }
        if (t < 0f) return 0f
        // For a looping clip, duration 4 and t = 9 give 9 % 4 = 1. A duration of 0 or less skips
        // the modulo.
        val d = clip.durationSec
        // 循环取模
        return if (d > 0f && t >= d) t % d else t
    }

    private fun blendFrames(a: MotionFrame, b: MotionFrame, u: Float, out: SkeletonPose) {
        for (j in Joint.entries) {
            val pa = validPoint(a, j)
            val pb = validPoint(b, j)
            when {
                // Confidence is blended along with position, so a joint can fade between two valid
                // readings.
                pa != null && pb != null -> out.setJoint(
                    j,
                    pa.x + (pb.x - pa.x) * u,
                    pa.y + (pb.y - pa.y) * u,
                    pa.confidence + (pb.confidence - pa.confidence) * u,
                )
                // When only one side is valid, that side's reading is held for the whole interval
                // rather than blended toward the fallback.
                pa != null -> out.setJoint(j, pa.x, pa.y, pa.confidence)
                pb != null -> out.setJoint(j, pb.x, pb.y, pb.confidence)
                else -> writeFallbackJoint(j, out)
            }
        }
        // 球：两端都有时插值；仅一端有时取该端；都没有则 hasBall=false
        val ba = a.ball; val bb = b.ball
        when {
            ba != null && bb != null -> {
                out.hasBall = true
                out.ballX = ba.x + (bb.x - ba.x) * u
                out.ballY = ba.y + (bb.y - ba.y) * u
                out.ballRadius = ba.relativeRadius + (bb.relativeRadius - ba.relativeRadius) * u
                out.ballVisibility = ba.visibility + (bb.visibility - ba.visibility) * u
            }
            ba == null && bb == null -> out.hasBall = false
            else -> {
                // 单端有球：直接用有球端的数据
                val v = ba ?: bb!!
                // v comes from whichever end has a ball, since the previous branch rules out both
                // being null.
                out.hasBall = true
                out.ballX = v.x; out.ballY = v.y; out.ballRadius = v.relativeRadius
                out.ballVisibility = v.visibility
            }
        }
    }

    private fun validPoint(f: MotionFrame, j: Joint): JointPoint? {
        // A joint is usable only if it is present, finite and at least lowConf confident.
        val p = f.joints[j] ?: return null
        if (!p.isFinite) return null
        return if (p.confidence >= lowConf) p else null
    }

    /**
     * 缺失关节：写入固定的默认位置，confidence 置 0。
     */
    private fun writeFallbackJoint(j: Joint, out: SkeletonPose) {
        // Head, neck and root fall back to points spaced down the centre line (y 0.12, 0.20 and
        // 0.40), and all other joints to (0.5, 0.45). Confidence 0 marks every fallback.
        if (j == Joint.NOSE || j == Joint.NECK || j == Joint.ROOT) {
            // 头/颈/ROOT 使用各自的默认位置
            when (j) {
                Joint.NOSE -> out.setJoint(j, 0.5f, 0.12f, 0f)
                Joint.NECK -> out.setJoint(j, 0.5f, 0.20f, 0f)
                Joint.ROOT -> out.setJoint(j, 0.5f, 0.40f, 0f)
                else -> {}
            }
        } else {
            // 其他关节统一放在 (0.5, 0.45)
            out.setJoint(j, 0.5f, 0.45f, 0f)
        }
    }

    private fun writeFrame(index: Int, out: SkeletonPose) {
        // Used at or past the ends of the clip. Joints go through the same validity check and
        // fallback as when blending.
        val f = clip.frames[index]
        for (j in Joint.entries) {
            val p = validPoint(f, j)
            if (p != null) out.setJoint(j, p.x, p.y, p.confidence)
            else writeFallbackJoint(j, out)
        }
        val ball = f.ball
        if (ball != null) {
            out.hasBall = true
            out.ballX = ball.x; out.ballY = ball.y; out.ballRadius = ball.relativeRadius
            out.ballVisibility = ball.visibility
        } else out.hasBall = false
    }

    /** 二分查找，返回首个 > value 的索引。*/
    private fun upperBound(arr: FloatArray, value: Float): Int {
        var lo = 0; var hi = arr.size
        while (lo < hi) {
            // ushr keeps the midpoint non-negative even if lo + hi overflows Int.
            val mid = (lo + hi) ushr 1
            // Equal times move lo past them, so the result is the first index with a time strictly
            // greater than value.
            if (arr[mid] <= value) lo = mid + 1 else hi = mid
        }
        return lo
    }
}
