/*
 * Turns motion-pack JSON text into a MotionClip and throws MotionParseException on the first rule
 * it breaks. The text is decoded into MotionFileDto and FrameDto. Clip-level fields are checked
 * next, and then each frame is mapped in list order: its time, joints and ball are validated
 * before a MotionFrame is built. The prevT variable carries the previous frame's time across the
 * mapping lambda. The Y-flip choice is made once per clip and applied to both joints and ball.
 */
package com.talrolor.dancecore.motion

import com.talrolor.dancecore.model.BallState
import com.talrolor.dancecore.model.Joint
import com.talrolor.dancecore.model.JointPoint
import com.talrolor.dancecore.model.MotionClip
import com.talrolor.dancecore.model.MotionFrame
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * 动作包 JSON 解析与校验器。
 *
 * 任何校验失败抛 [MotionParseException]。
 *
 * 校验要点：
 * - schemaVersion 支持，必填字段齐全
 * - frames 时间严格递增且首帧 t==0
 * - 关节名属于 [Joint] 受支持集合（未知关节拒绝，而非静默丢弃）
 * - 坐标须在 [-0.2,1.2] 内，越界直接拒绝
 * - 置信度与球可见度在 [0,1]
 */
object MotionParser {

    const val MAX_FRAMES = 12_000
    const val MAX_DURATION_SEC = 300f

    /**
     * Unknown keys are skipped, and strict (non-lenient) mode rejects input such as unquoted keys
     * or string values.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = false
    }

    @Serializable
    data class MotionFileDto(
        val schemaVersion: Int,
        val id: String,
        val name: String,
        @SerialName("name_en") val nameEn: String = "",
        val durationSec: Float,
        val coordinateSystem: String = "top_left_normalized",
        val referenceBpm: Int = 120,
        val loop: Boolean = true,
        val hasBall: Boolean = false,
        val frames: List<FrameDto>,
    )

    @Serializable
    data class FrameDto(
        val t: Float,
        val joints: Map<String, List<Float>> = emptyMap(),
        val ball: List<Float>? = null,
    )

    /**
     * 解析并校验动作包文本。
     * @throws MotionParseException 任一约束不满足（描述可读，便于 UI 展示）。
     */
    @Throws(MotionParseException::class)
    fun parse(text: String): MotionClip {
        /**
         * Every decoding failure becomes the same exception, carrying the library's message. This
         * includes a missing field that has no default, such as id, durationSec or frames.
         */
        val dto = try {
            json.decodeFromString<MotionFileDto>(text)
        } catch (e: Exception) {
            throw MotionParseException("JSON 解析失败：${e.message}")
        }

        if (dto.schemaVersion != 1) {
            throw MotionParseException("不支持的 schema 版本 ${dto.schemaVersion}")
        }
        if (dto.id.isBlank()) throw MotionParseException("id 为空")
        if (dto.name.isBlank()) throw MotionParseException("name 为空")
        /**
         * The finiteness check must come first: NaN fails every comparison, so it would slip past
         * the two range checks.
         */
        if (!dto.durationSec.isFinite() || dto.durationSec <= 0f || dto.durationSec > MAX_DURATION_SEC) {
            throw MotionParseException("durationSec 非法：${dto.durationSec}")
        }
        /**
         * With the first t fixed at 0 and times strictly increasing, two frames guarantee that the
         * clip spans a positive time.
         */
        if (dto.frames.size < 2) throw MotionParseException("帧数不足（至少 2 帧）")
        if (dto.frames.size > MAX_FRAMES) throw MotionParseException("帧数超过上限 $MAX_FRAMES")
        if (dto.referenceBpm !in 30..300) throw MotionParseException("referenceBpm 非法")

        // 坐标系：若声明 bottom_left 则在此翻转 Y，统一为 top_left。
        val flipY = when (dto.coordinateSystem) {
            "top_left_normalized" -> false
            "bottom_left_normalized" -> true
            else -> throw MotionParseException("未知坐标系 ${dto.coordinateSystem}")
        }

        /**
         * This value is only read when fi > 0, by which point it holds the previous frame's t,
         * because mapIndexed visits frames in order.
         */
        var prevT = -1f
        val frames = dto.frames.mapIndexed { fi, fd ->
            if (!fd.t.isFinite()) throw MotionParseException("第 $fi 帧时间非有限值")
            if (fi == 0 && fd.t != 0f) throw MotionParseException("首帧 t 必须为 0")
            if (fi > 0 && fd.t <= prevT) {
                throw MotionParseException("第 $fi 帧时间未严格递增（t=${fd.t}，prev=$prevT）")
            }
            prevT = fd.t
            // The 1e-3 tolerance means that with durationSec 2.0, t = 2.0005 passes and t = 2.002
            // is rejected. The last frame does not have to reach durationSec.
            if (fd.t > dto.durationSec + 1e-3f) {
                throw MotionParseException("第 $fi 帧时间 ${fd.t} 超过声明时长 ${dto.durationSec}")
            }

            // 关节解析
            val joints = HashMap<Joint, JointPoint>()
            fd.joints.forEach { (name, cs) ->
                val j = Joint.fromKey(name)
                    ?: throw MotionParseException("未知关节名 $name")
                // Two values mean x and y with confidence 1. For example, [0.5, 0.3] gives conf 1.
                if (cs.size !in 2..3) throw MotionParseException("关节 $name 值个数非法")
                val x = cs[0]; val y = cs[1]
                val conf = if (cs.size == 3) cs[2] else 1f
                if (!x.isFinite() || !y.isFinite() || !conf.isFinite()) {
                    throw MotionParseException("关节 $name 含非有限值")
                }
                if (conf < 0f || conf > 1f) throw MotionParseException("关节 $name 置信度非法")
                // The range is symmetric about 0.5, so a y accepted here stays within it after
                // flipping. For example, y = 1.2 becomes -0.2.
                if (x < -0.2f || x > 1.2f || y < -0.2f || y > 1.2f) {
                    throw MotionParseException("关节 $name 坐标越界（$x,$y）")
                }
                // A flipped clip maps y = 0.25 to 0.75.
                val py = if (flipY) 1f - y else y
                joints[j] = JointPoint(x, py, conf)
            }

            // 球轨迹
            val ball = fd.ball?.let { b ->
                if (b.size != 4) throw MotionParseException("第 $fi 帧球字段必须为 4 个数值")
                if (b.any { !it.isFinite() }) throw MotionParseException("第 $fi 帧球含非有限值")
                // The order is x, y, radius, visibility, and only y is flipped.
                val bx = b[0]; val by = b[1]; val br = b[2]; val bv = b[3]
                BallState(
                    x = bx,
                    y = if (flipY) 1f - by else by,
                    relativeRadius = br,
                    visibility = bv,
                ).also { bs ->
                    if (bs.relativeRadius <= 0f || bs.relativeRadius > 0.5f) {
                        throw MotionParseException("球半径非法 ${bs.relativeRadius}")
                    }
                    if (bs.visibility < 0f || bs.visibility > 1f) {
                        throw MotionParseException("球可见度非法 ${bs.visibility}")
                    }
                }
            }
            // A clip with hasBall false may still carry ball data. When it is true, every frame
            // must have a ball.
            if (dto.hasBall && ball == null) {
                throw MotionParseException("hasBall=true 但第 $fi 帧缺少球轨迹")
            }

            // 首帧必需关节完整性
            if (fi == 0) {
                // Only the first frame must contain every REQUIRED joint, and later frames may
                // omit joints.
                val missing = Joint.REQUIRED.filter { it !in joints }
                if (missing.isNotEmpty()) {
                    throw MotionParseException("首帧缺少必需关节：${missing.joinToString { it.key }}")
                }
            }

            MotionFrame(fd.t, joints, ball)
        }

        /**
         * coordinateSystem is not passed on, because every y is already in top-left form.
         */
        return MotionClip(
            id = dto.id,
            name = dto.name,
            nameEn = dto.nameEn,
            durationSec = dto.durationSec,
            referenceBpm = dto.referenceBpm,
            loop = dto.loop,
            hasBall = dto.hasBall,
            frames = frames,
        )
    }
}
