/*
 * Checks MotionSampler on small hand-built clips. It covers linear blending between neighbouring
 * frames, wrapping or clamping of time, fallback when a joint is missing or low-confidence, and
 * holding a ball from whichever neighbouring frame has one.
 */
package com.talrolor.dancecore

import com.talrolor.dancecore.engine.MotionSampler
import com.talrolor.dancecore.model.BallState
import com.talrolor.dancecore.model.Joint
import com.talrolor.dancecore.model.JointPoint
import com.talrolor.dancecore.model.MotionClip
import com.talrolor.dancecore.model.MotionFrame
import com.talrolor.dancecore.model.SkeletonPose
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MotionSamplerTest {
    /**
     * Every joint sits at (x, 0.5) with confidence 1, so only x varies between frames.
     */
    private fun all(x: Float) = Joint.entries.associateWith { JointPoint(x, 0.5f, 1f) }

    private fun clip(loop: Boolean, vararg frames: MotionFrame) =
        MotionClip("c", "c", durationSec = 2f, referenceBpm = 120, loop = loop, hasBall = false, frames = frames.toList())

    @Test
    fun blendsBetweenFrames() {
        val s = MotionSampler(clip(true, MotionFrame(0f, all(0.2f)), MotionFrame(1f, all(0.6f))))
        // At 0.25 of the way from 0.2 to 0.6, the blend gives 0.2 + 0.25 * 0.4 = 0.3.
        val p = s.sampleNew(0.25f)
        assertEquals(0.3f, p.xs[Joint.NOSE.ordinal], 1e-5f)
        assertTrue(p.jointPresent(Joint.NOSE))
    }

    @Test
    fun loopsOrClampsTime() {
        val frames = arrayOf(MotionFrame(0f, all(0.2f)), MotionFrame(1f, all(0.6f)))
        val looping = MotionSampler(clip(true, *frames))
        // Looping wraps by the 2-second duration, so 4.5 becomes 0.5, and negative or NaN time
        // maps to 0; a non-looping clip clamps into 0..2.
        assertEquals(0.5f, looping.resolveClipTime(4.5f), 1e-6f)
        assertEquals(0f, looping.resolveClipTime(-1f))
        assertEquals(0f, looping.resolveClipTime(Float.NaN))
        val clamped = MotionSampler(clip(false, *frames))
        assertEquals(2f, clamped.resolveClipTime(5f))
        assertEquals(0f, clamped.resolveClipTime(-2f))
        // Past the last frame the last pose is held.
        assertEquals(0.6f, clamped.sampleNew(5f).xs[Joint.NOSE.ordinal], 1e-6f)
    }

    @Test
    fun lowConfidenceAndMissingJointsFallBack() {
        // Frame a has LWRI at confidence 0.1 and lacks LEAR and RWRI, while b lacks only LEAR. A
        // plain blend of LWRI at 0.5 would give 0.75.
        val a = all(0.2f) + (Joint.LWRI to JointPoint(0.9f, 0.9f, 0.1f)) - Joint.LEAR - Joint.RWRI
        val b = all(0.6f) - Joint.LEAR
        val p = MotionSampler(clip(true, MotionFrame(0f, a), MotionFrame(1f, b))).sampleNew(0.5f)
        // One side valid: that side is held, not blended.
        assertEquals(0.6f, p.xs[Joint.LWRI.ordinal], 1e-6f)
        assertEquals(0.6f, p.xs[Joint.RWRI.ordinal], 1e-6f)
        // Missing on both sides: a fallback position with zero confidence.
        assertFalse(p.jointPresent(Joint.LEAR))
        assertEquals(0f, p.conf[Joint.LEAR.ordinal])
    }

    @Test
    fun ballHeldFromTheSideThatHasIt() {
        val ball = BallState(0.7f, 0.2f, 0.05f, 0.8f)
        val s = MotionSampler(clip(true, MotionFrame(0f, all(0.2f)), MotionFrame(1f, all(0.6f), ball), MotionFrame(2f, all(0.2f))))
        // One pose is reused across calls: t 0.5 takes the ball from the frame at 1, t 1.5 holds
        // it, and the clip without a ball then clears hasBall.
        val out = SkeletonPose()
        s.sample(0.5f, out)
        assertTrue(out.hasBall)
        assertEquals(0.7f, out.ballX)
        assertEquals(0.8f, out.ballVisibility)
        s.sample(1.5f, out)
        assertEquals(0.2f, out.ballY)
        val none = MotionSampler(clip(true, MotionFrame(0f, all(0.2f)), MotionFrame(1f, all(0.6f))))
        none.sample(0.5f, out)
        assertFalse(out.hasBall)
    }
}
