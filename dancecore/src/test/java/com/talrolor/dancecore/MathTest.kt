/*
 * Tests the dancecore math helpers. They cover StageMapper fitting a bounds box onto a stage,
 * ensureInside shifting only the offsets, shortest-arc lerp of pose buffers, clamped tempo
 * factors, and the Interpolation helpers. Each case is a small worked example with exact expected
 * numbers.
 */
package com.talrolor.dancecore

import com.talrolor.dancecore.engine.StageMapper
import com.talrolor.dancecore.engine.StageTransform
import com.talrolor.dancecore.math.Bounds
import com.talrolor.dancecore.math.Interpolation
import com.talrolor.dancecore.model.IconPose
import com.talrolor.dancecore.model.PoseBuffer
import com.talrolor.dancecore.tempo.TempoMath
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class MathTest {
    @Test
    fun stageMapperFitsScalesAndCenters() {
        // At the resulting scale of 500, the 0.5-unit box spans 250 px and is centered in the 1000
        // x 500 stage.
        val t = StageMapper.compute(Bounds(0f, 0f, 0.5f, 0.5f), 1000f, 500f, 0.5f, 0f)
        assertEquals(500f, t.scale, 1e-3f)
        // Centered: the box's middle lands on the stage's middle.
        assertEquals(500f, t.mapX(0.25f), 1e-3f)
        assertEquals(250f, t.mapY(0.25f), 1e-3f)
        // An invalid box falls back to the default one instead of failing.
        assertEquals(StageMapper.compute(Bounds(0.3f, 0.1f, 0.7f, 0.8f), 100f, 100f, 1f, 0f),
            StageMapper.compute(Bounds.EMPTY, 100f, 100f, 1f, 0f))
    }

    @Test
    fun ensureInsideShiftsOnlyOffsets() {
        // A 1-unit box at scale 100 covers 100 px, so on a 200-px stage each offset must stay
        // within 0..100: -20 becomes 0 and 150 becomes 100, while the scale is kept.
        val t = StageTransform(100f, -20f, 50f)
        val inside = StageMapper.ensureInside(t, 200f, 200f, Bounds(0f, 0f, 1f, 1f))
        assertEquals(StageTransform(100f, 0f, 50f), inside)
        val over = StageMapper.ensureInside(StageTransform(100f, 150f, 150f), 200f, 200f, Bounds(0f, 0f, 1f, 1f))
        assertEquals(StageTransform(100f, 100f, 100f), over)
        // A transform that already fits is returned as the same instance.
        assertSame(inside, StageMapper.ensureInside(inside, 200f, 200f, Bounds(0f, 0f, 1f, 1f)))
    }

    @Test
    fun poseLerpTakesShortestArc() {
        val a = PoseBuffer(1).also { it[0] = IconPose(0f, 0f, 350f, 1f, 1f) }
        val b = PoseBuffer(1).also { it[0] = IconPose(10f, 20f, 10f, 2f, 0f) }
        val out = PoseBuffer(1)
        out.lerpInto(a, b, 0.5f)
        // Rotation goes 350 to 10 by the shorter +20 arc, so halfway is 360, not wrapped to 0 and
        // not 180.
        assertEquals(IconPose(5f, 10f, 360f, 1.5f, 0.5f), out.get(0))
        // Going from 10 to 350 by the shorter way is -20 degrees.
        assertEquals(-20f, PoseBuffer.shortestAngleDelta(10f, 350f))
    }

    @Test
    fun tempoFactorIsClamped() {
        assertEquals(1f, TempoMath.factorFor(120f, 120))
        // The factor is tempo over reference: 144 / 120 = 1.2. Results beyond the limits are
        // clamped to MAX_FACTOR or MIN_FACTOR.
        assertEquals(1.2f, TempoMath.factorFor(144f, 120), 1e-6f)
        assertEquals(TempoMath.MAX_FACTOR, TempoMath.factorFor(180f, 60))
        assertEquals(TempoMath.MIN_FACTOR, TempoMath.factorFor(60f, 120))
        // A reference below 30 counts as 30.
        assertEquals(TempoMath.MAX_FACTOR, TempoMath.factorFor(60f, 10))
    }

    @Test
    fun interpolationHelpers() {
        // A t of 3 is clamped, so the result stops at the end value 1.
        assertEquals(1f, Interpolation.lerp(0f, 1f, 3f))
        assertEquals(0.5f, Interpolation.smoothstep(0.5f))
        assertEquals(360f, Interpolation.lerpAngleShortest(350f, 10f, 0.5f))
        // -50 is limited to the ±30 bound.
        assertEquals(-30f, Interpolation.clampAngle(-50f, -30f))
        // A step of 1 from 4.5 stops at the target 5 without overshooting; from 4 toward 0 it
        // moves exactly 1, to 3.
        assertEquals(5f, Interpolation.stepTowards(4.5f, 5f, 1f))
        assertEquals(3f, Interpolation.stepTowards(4f, 0f, 1f))
        // An empty range (start equals end) yields 0 instead of dividing by zero.
        assertEquals(0f, Interpolation.fraction(1f, 1f, 3f))
        assertEquals(0.25f, Interpolation.fraction(0f, 4f, 1f))
    }
}
