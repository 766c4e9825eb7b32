/*
 * Checks MotionParser against fixture text in three ways: one valid clip mapped field by field, a
 * table of clips that each break one rule and must throw MotionParseException, and the y flip
 * applied for bottom-left coordinates.
 */
package com.talrolor.dancecore

import com.talrolor.dancecore.MotionFixtures.clip
import com.talrolor.dancecore.MotionFixtures.frame
import com.talrolor.dancecore.MotionFixtures.joints
import com.talrolor.dancecore.model.Joint
import com.talrolor.dancecore.motion.MotionParseException
import com.talrolor.dancecore.motion.MotionParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class MotionParserTest {
    @Test
    fun validTextBecomesClip() {
        // The header text adds referenceBpm, and the default fixture supplies two frames at t 0
        // and 1.
        val c = MotionParser.parse(clip(header = ",\"referenceBpm\":96"))
        assertEquals("test", c.id)
        assertEquals("Test", c.nameEn)
        assertEquals(96, c.referenceBpm)
        assertEquals(2, c.frames.size)
        assertEquals(1f, c.frames[1].t)
        // Joints come from MotionFixtures.joints, so reading 0.3 and 0.1 here expects NOSE to be
        // ordinal 0 and a two-value array to get confidence 1.
        val nose = c.frames[0].joints.getValue(Joint.NOSE)
        assertEquals(0.3f, nose.x, 1e-6f)
        assertEquals(0.1f, nose.y, 1e-6f)
        assertEquals(1f, nose.confidence)
        assertTrue(c.bounds.isValid)
    }

    @Test
    fun everyRuleRejects() {
        // This ball is valid. Only the hasBall case uses it, and there the second frame carries no
        // ball.
        val ball = "[0.5,0.5,0.1,1]"
        // Each entry changes one thing in an otherwise valid clip: a duration of 301 seconds is
        // over the limit, t 2.01 is past the 2.0 duration, 1e39 is beyond Float's range, and lank
        // may not be missing from the first frame.
        val bad = mapOf(
            "not json" to "{",
            "schema" to clip().replace("\"schemaVersion\":1", "\"schemaVersion\":2"),
            "blank id" to clip().replace("\"id\":\"test\"", "\"id\":\" \""),
            "blank name" to clip().replace("\"name\":\"测试\"", "\"name\":\"\""),
            "zero duration" to clip(duration = "0"),
            "long duration" to clip(duration = "301"),
            "one frame" to clip(frames = listOf(frame(0f))),
            "first t" to clip(frames = listOf(frame(0.1f), frame(1f))),
            "not rising" to clip(frames = listOf(frame(0f), frame(1f), frame(1f))),
            "past duration" to clip(frames = listOf(frame(0f), frame(2.01f))),
            "unknown joint" to clip(frames = listOf(frame(0f, joints(extra = ",\"tail\":[0.5,0.5]")), frame(1f))),
            "value count" to clip(frames = listOf(frame(0f), frame(1f, "\"nose\":[0.5]"))),
            "non-finite" to clip(frames = listOf(frame(0f), frame(1f, "\"nose\":[0.5,1e39]"))),
            "confidence" to clip(frames = listOf(frame(0f), frame(1f, "\"nose\":[0.5,0.5,1.5]"))),
            "coordinate" to clip(frames = listOf(frame(0f), frame(1f, "\"nose\":[1.3,0.5]"))),
            "ball size" to clip(frames = listOf(frame(0f), frame(1f, ball = "[0.5,0.5,0.1]"))),
            "ball radius" to clip(frames = listOf(frame(0f), frame(1f, ball = "[0.5,0.5,0.6,1]"))),
            "ball visibility" to clip(frames = listOf(frame(0f), frame(1f, ball = "[0.5,0.5,0.1,2]"))),
            "hasBall without ball" to clip(hasBall = true, frames = listOf(frame(0f, ball = ball), frame(1f))),
            "missing required" to clip(frames = listOf(frame(0f, joints(skip = setOf("lank"))), frame(1f))),
            "coordinate system" to clip(header = ",\"coordinateSystem\":\"polar\""),
        )
        // Only MotionParseException is swallowed. An accepted clip hits fail with the rule name,
        // and any other exception escapes the test.
        for ((rule, text) in bad) {
            try {
                MotionParser.parse(text)
                fail("accepted: $rule")
            } catch (expected: MotionParseException) {
            }
        }
        // Ears are optional and later frames may omit joints.
        MotionParser.parse(clip(frames = listOf(frame(0f, joints(skip = setOf("lear", "rear"))), frame(1f, "\"nose\":[0.5,0.5]"))))
    }

    @Test
    fun bottomLeftFlipsJointsAndBall() {
        // With bottom_left_normalized, y becomes 1 - y: NOSE 0.1 reads 0.9, ball y 0.25 reads
        // 0.75, and x stays 0.4.
        val c = MotionParser.parse(
            clip(
                header = ",\"coordinateSystem\":\"bottom_left_normalized\"", hasBall = true,
                frames = listOf(frame(0f, ball = "[0.4,0.25,0.1,1]"), frame(1f, ball = "[0.4,0.25,0.1,1]")),
            ),
        )
        assertEquals(0.9f, c.frames[0].joints.getValue(Joint.NOSE).y, 1e-6f)
        assertEquals(0.75f, c.frames[0].ball!!.y, 1e-6f)
        assertEquals(0.4f, c.frames[0].ball!!.x, 1e-6f)
        // Without coordinateSystem the y is kept, so NOSE stays at 0.1.
        assertFalse(MotionParser.parse(clip()).frames[0].joints.getValue(Joint.NOSE).y > 0.5f)
    }
}
