/*
 * Assembles motion-pack JSON as raw strings, nesting joints inside frame inside clip, so tests can
 * splice malformed pieces into any level.
 */
package com.talrolor.dancecore

import com.talrolor.dancecore.model.Joint

/** Builds motion-pack JSON in the format MotionParser reads. */
object MotionFixtures {
    /**
     * Each joint that is kept gets [x,y] from its ordinal, so ordinal 0 gives [0.3+dx,0.1]; extra
     * is appended raw after the comma-joined list.
     */
    fun joints(dx: Float = 0f, skip: Set<String> = emptySet(), extra: String = ""): String =
        Joint.entries.filter { it.key !in skip }.joinToString(",") { j ->
            "\"${j.key}\":[${0.3f + j.ordinal * 0.02f + dx},${0.1f + j.ordinal * 0.04f}]"
        } + extra

    fun frame(t: Float, joints: String = joints(), ball: String? = null): String =
        "{\"t\":$t,\"joints\":{$joints}" + (ball?.let { ",\"ball\":$it" } ?: "") + "}"

    /**
     * header is spliced raw after hasBall, so it needs a leading comma.
     */
    fun clip(
        frames: List<String> = listOf(frame(0f), frame(1f, joints(0.1f))),
        header: String = "",
        hasBall: Boolean = false,
        loop: Boolean = true,
        duration: String = "2.0",
    ): String =
        "{\"schemaVersion\":1,\"id\":\"test\",\"name\":\"测试\",\"name_en\":\"Test\"," +
            "\"durationSec\":$duration,\"loop\":$loop,\"hasBall\":$hasBall$header," +
            "\"frames\":[${frames.joinToString(",")}]}"
}
