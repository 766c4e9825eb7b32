/*
 * Tests DanceEngine and IconAssignment using a two-frame looping clip whose frames share the same
 * joints, so every sample time gives the same body pose. The tests check the slot order, the ball
 * entry written after the body entries, the fallback ball when frames carry no ball state,
 * argument checks on buffer size and icon count, and that each plan gives distinct slots.
 */
package com.talrolor.dancecore

import com.talrolor.dancecore.engine.DanceEngine
import com.talrolor.dancecore.engine.IconAssignment
import com.talrolor.dancecore.engine.Slot
import com.talrolor.dancecore.model.BallState
import com.talrolor.dancecore.model.Joint
import com.talrolor.dancecore.model.JointPoint
import com.talrolor.dancecore.model.MotionClip
import com.talrolor.dancecore.model.MotionFrame
import com.talrolor.dancecore.model.PoseBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class DanceEngineTest {
    /**
     * Every joint gets its own position, moving right and down with its ordinal, and full
     * confidence.
     */
    private val joints = Joint.entries.associateWith { JointPoint(0.3f + it.ordinal * 0.02f, 0.1f + it.ordinal * 0.04f, 1f) }

    private fun clip(ball: BallState?) = MotionClip(
        "c", "c", durationSec = 2f, referenceBpm = 120, loop = true, hasBall = ball != null,
        frames = listOf(MotionFrame(0f, joints, ball), MotionFrame(1f, joints, ball)),
    )

    @Test
    fun writesBodySlotsThenBall() {
        // Five body icons plus a ball need a buffer of six entries, with the ball in the last one.
        val e = DanceEngine(clip(BallState(0.5f, 0.5f, 0.05f, 0.9f)), 5, true, 1000f, 1000f, 0.8f, 100f)
        val out = PoseBuffer(6)
        e.sampleInto(0.5f, out)
        assertEquals(listOf(Slot.HEAD, Slot.TORSO, Slot.ARM_L, Slot.ARM_R, Slot.LEG_C), e.slots)
        // Body entries match a ball-less engine's; the ball follows them.
        val probe = DanceEngine(clip(null), 5, false, 1000f, 1000f, 0.8f, 100f)
        val body = PoseBuffer(5).also { probe.sampleInto(0.5f, it) }
        assertEquals(body.cy[0], out.cy[0], 1e-3f)
        // The head is drawn above the center leg, because y grows downward and its joint has the
        // smaller ordinal.
        assertTrue(out.cy[0] < out.cy[4])
        // The ball's alpha comes from the clip's BallState; body entries stay fully opaque.
        assertEquals(0.9f, out.alpha[5], 1e-6f)
        assertEquals(1f, out.alpha[0])
    }

    @Test
    fun lostBallFallsBack() {
        // The clip claims a ball but its frames have no ball state, so the engine must fall back.
        val frames = listOf(MotionFrame(0f, joints), MotionFrame(1f, joints))
        val c = MotionClip("c", "c", durationSec = 2f, referenceBpm = 120, loop = true, hasBall = true, frames = frames)
        val e = DanceEngine(c, 5, true, 1000f, 1000f, 0.8f, 100f)
        val out = PoseBuffer(6)
        e.advanceSpin(0.5f)
        e.sampleInto(0.5f, out)
        // The fallback ball is drawn at alpha 0.25 with no rotation, even after advanceSpin, and
        // at the engine's base scale.
        assertEquals(0.25f, out.alpha[5])
        assertEquals(0f, out.rotationDeg[5])
        assertEquals(e.baseScale, out.scale[5])
    }

    @Test
    fun refusesSmallBufferAndTooFewIcons() {
        val e = DanceEngine(clip(null), 6, false, 1000f, 1000f, 0.8f, 100f)
        val small = PoseBuffer(5)
        try {
            // Six icons need six entries, so a buffer of five is rejected.
            e.sampleInto(0f, small); fail()
        } catch (expected: IllegalArgumentException) {
        }
        // The buffer is untouched, so the size check comes before any write.
        assertEquals(0f, small.cx[0])
        // 4 and 25 lie just outside the accepted range of body icons.
        for (n in listOf(4, 25)) {
            try {
                DanceEngine(clip(null), n, false, 1000f, 1000f, 0.8f, 100f); fail("count $n")
            } catch (expected: IllegalArgumentException) {
            }
        }
    }

    @Test
    fun planGivesOneSlotPerIcon() {
        for (n in IconAssignment.MIN_BODY_ICONS..IconAssignment.MAX_BODY_ICONS) {
            val plan = IconAssignment.planFor(n)
            assertEquals(n, plan.size)
            // No slot is assigned to two icons.
            assertEquals(n, plan.toSet().size)
        }
        for (n in listOf(4, 25)) {
            try {
                IconAssignment.planFor(n); fail("count $n")
            } catch (expected: IllegalArgumentException) {
            }
        }
    }
}
