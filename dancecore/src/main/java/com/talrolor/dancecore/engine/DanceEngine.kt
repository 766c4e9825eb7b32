/*
 * Turns a motion clip into per-frame placement of a fixed set of stickers. A body-icon count picks
 * a slot list, each slot is tied to one or two skeleton joints, and a stage mapping turns clip
 * coordinates into pixels. Each sampleInto call samples one pose into a reused SkeletonPose,
 * derives centre, rotation and scale for every slot in list order, and writes them into a
 * PoseBuffer, with the optional ball icon written last. advanceSpin runs separately on the
 * caller's frame delta and only shows in the ball's rotation while the ball is tracked.
 */
package com.talrolor.dancecore.engine

import com.talrolor.dancecore.math.Vec2
import com.talrolor.dancecore.model.Joint
import com.talrolor.dancecore.model.MotionClip
import com.talrolor.dancecore.model.PoseBuffer
import com.talrolor.dancecore.model.SkeletonPose
import kotlin.math.atan2

/**
 * 舞蹈贴纸引擎总控制器 —— 把底层能力串成“驱动 icons 播放的引擎”。
 *
 *  - [MotionSampler]：骨骼运动采样
 *  - [IconAssignment]：传入图标数量 → 槽位图
 *  - [StageMapper]：项目坐标 → 舞台像素坐标
 *
 * 每帧 [sampleInto] 写入 PoseBuffer；[advanceSpin] 推进球图标自旋。
 * 与 Android 平台无关。
 */
class DanceEngine(
    clip: MotionClip,
    /** 舞蹈图标数（不含球） */
    bodyIconCount: Int,
    /** 是否有球图标 */
    val hasBallIcon: Boolean,
    stageW: Float,
    stageH: Float,
    stageScale: Float,
    /** 单枚图标的基准宽度（px） */
    private val iconWidthPx: Float,
) {
    val sampler = MotionSampler(clip)
    /**
     * The ball, when present, adds exactly one icon after all body slots; for example, 8 body
     * icons plus a ball give 9, and buffer index 8 holds the ball.
     */
    val totalIcons: Int = bodyIconCount + if (hasBallIcon) 1 else 0

    /**
     * planFor throws for counts outside 5..24, and it runs during construction before the init
     * check below, so a bad count fails here first. The list order fixes which buffer index each
     * slot writes.
     */
    val slots: List<Slot> = IconAssignment.planFor(bodyIconCount)

    /** 槽位基础缩放（通过 slot 微调 & 经验值） */
    private val slotScales = FloatArray(slots.size) { i ->
        when (slots[i]) {
            // Heads keep full size, torso pieces get 0.92, shoulder and hip points 0.80, and every
            // arm and leg slot falls to 0.85. The factor multiplies baseScale on every frame.
            Slot.HEAD, Slot.HEAD2 -> 1.0f
            Slot.TORSO, Slot.TORSO2, Slot.TORSO3,
            Slot.TORSO4, Slot.TORSO5, Slot.TORSO6 -> 0.92f
            Slot.SHO_L, Slot.SHO_R, Slot.HIP_L, Slot.HIP_R -> 0.80f
            else -> 0.85f
        }
    }

    /** 躯干槽位在 slots 中的索引（用于沿颈-根均匀分布） */
    private val torsoOrder: List<Int> = slots.mapIndexedNotNull { i, s ->
        if (s.name.startsWith("TORSO")) i else null
    }

    /**
     * One pose object is reused by every sampleInto call, and each call overwrites it completely,
     * so calls must not overlap.
     */
    private val skeleton = SkeletonPose()

    init {
        // require throws IllegalArgumentException with this message when fewer than five icons
        // take part in total.
        require(totalIcons >= 5) {
            "参与图标不足"
        }
    }

    /**
     * Built from the clip's bounds, the stage size and scale, and a 0.03 argument. Every
     * clip-space x and y written to the buffer passes through its mapX and mapY.
     */
    private val stage = StageMapper.compute(clip.bounds, stageW, stageH, stageScale, 0.03f)

    /**
     * 基础缩放：按舞台短边与图标总数估算单枚图标直径，
     * 再换算为相对图标宽度的缩放，并限制在 [0.4, 1.0]。
     */
    val baseScale: Float = run {
        // 图标数越多，主体就越小
        val maxSpan = minOf(stageW, stageH) / (totalIcons * 0.45f + 4.5f)
        (maxSpan / iconWidthPx.coerceAtLeast(1f)).coerceIn(0.4f, 1.0f)
    }

    /** 球图标的自旋角度（度） */
    private var spinDeg: Float = 0f

    /** 采样给定 [clipTime]，把结果写入 [out]；out.capacity 必须 ≥ totalIcons。 */
    fun sampleInto(clipTime: Float, out: PoseBuffer) {
        // Checked on every frame before any write, so a buffer that is too small throws without
        // being partly filled.
        require(out.capacity >= totalIcons) { "PoseBuffer 容量不足" }
        // Sampling first fills the shared skeleton, which all slotGeometry calls below then read.
        sampler.sample(clipTime, skeleton)

        // idx runs in step with the slot index, so buffer entries 0 until slots.size follow
        // planFor order and the ball goes in the next entry.
        var idx = 0
        for (i in slots.indices) {
            val (x, y, rot) = slotGeometry(slots[i], i)
            out.cx[idx]          = stage.mapX(x)
            out.cy[idx]          = stage.mapY(y)
            out.rotationDeg[idx] = rot
            // baseScale is fixed at construction. On a 1080×1920 stage with 10 icons the span is
            // 1080 / (10×0.45+4.5) = 120 px, and with 200 px icons that gives 0.6; a torso slot
            // then draws at 0.6 × 0.92 = 0.552.
            out.scale[idx]       = baseScale * slotScales[i]
            out.alpha[idx]       = 1f
            idx++
        }
        if (hasBallIcon) {
            // The sampler sets hasBall from the frames it blends, so the ball stays tracked as
            // long as either neighbouring frame has it.
            if (skeleton.hasBall) {
                out.cx[idx] = stage.mapX(skeleton.ballX)
                out.cy[idx] = stage.mapY(skeleton.ballY)
                // 球放大：以骨架参考半径 × 舞台比例 ÷ icon 宽度
                val ballScale = (skeleton.ballRadius * 2f * stage.scale / iconWidthPx)
                    .coerceIn(0.25f, 1.6f)
                // For example, radius 0.05, stage.scale 1000 and 200 px icons give 0.05×2×1000/200
                // = 0.5. Results are held to 0.25..1.6 whatever the icon size.
                out.scale[idx] = ballScale
                out.alpha[idx] = skeleton.ballVisibility.coerceIn(0f, 1f)
                // spinDeg only shows here. The lost-ball branch draws rotation 0 but leaves
                // spinDeg running.
                out.rotationDeg[idx] = spinDeg
            } else {
                // 球丢失：放到固定位置并半透明显示
                out.cx[idx] = stage.mapX(0.62f)
                // The fallback spot is a fixed point in clip coordinates, so it still follows the
                // stage mapping. The 0.25 alpha keeps the ball faintly visible rather than hidden.
                out.cy[idx] = stage.mapY(0.30f)
                out.scale[idx] = baseScale
                out.alpha[idx] = 0.25f
                out.rotationDeg[idx] = 0f
            }
            idx++
        }
    }

    /** 按每秒 540° 推进自旋角度 */
    fun advanceSpin(dt: Float) {
        // For example, at 200° with dt = 0.5 s the angle becomes (200 + 270) % 360 = 110°. The
        // modulo keeps non-negative input within 0..360.
        spinDeg = (spinDeg + 540f * dt) % 360f
    }

    // ---- slot 几何求解 ----
    private fun midPoint(a: Joint, b: Joint): Vec2 {
        val pa = skeleton.getJoint(a); val pb = skeleton.getJoint(b)
        return Vec2((pa.x + pb.x) * 0.5f, (pa.y + pb.y) * 0.5f)
    }
    private fun pointOf(j: Joint): Vec2 {
        val jp = skeleton.getJoint(j); return Vec2(jp.x, jp.y)
    }
    /** 从 a 指向 b 的朝向角（度），限制在 ±75° */
    private fun angleOf(a: Vec2, b: Vec2): Float {
        // With this formula, a vector (0, -1) gives atan2 −90°, which shifts to 180 and ends at
        // 0°. (1, 0) gives 90° and (0, 1) gives −180°, and the clamp turns these into 75° and
        // −75°.
        val dx = b.x - a.x; val dy = b.y - a.y
        // 竖直方向为 0°，归一化到 [-180, 180)
        val deg = ((Math.toDegrees(atan2(dy, dx).toDouble()).toFloat() + 90f + 180f) % 360f + 360f) % 360f - 180f
        return deg.coerceIn(-75f, 75f)
    }
    /** 两关节间骨段的中点与朝向 */
    private fun segment(a: Joint, b: Joint): Triple<Float, Float, Float> {
        val pa = skeleton.getJoint(a); val pb = skeleton.getJoint(b)
        val cx = (pa.x + pb.x) * 0.5f
        val cy = (pa.y + pb.y) * 0.5f
        // Uses the same angle rule as angleOf, so each segment's rotation stays within ±75° and
        // the icon sits at the segment's midpoint.
        val deg = (((Math.toDegrees(atan2((pb.y - pa.y).toDouble(), (pb.x - pa.x).toDouble())).toFloat()
            + 90f + 180f) % 360f + 360f) % 360f - 180f)
            .coerceIn(-75f, 75f)
        return Triple(cx, cy, deg)
    }
    /** 两点间骨段的中点与朝向 */
    private fun segment(from: Vec2, to: Vec2): Triple<Float, Float, Float> {
        val cx = (from.x + to.x) * 0.5f
        val cy = (from.y + to.y) * 0.5f
        val deg = (((Math.toDegrees(atan2((to.y - from.y).toDouble(), (to.x - from.x).toDouble())).toFloat()
            + 90f + 180f) % 360f + 360f) % 360f - 180f)
            .coerceIn(-75f, 75f)
        return Triple(cx, cy, deg)
    }

    /**
     * 把单个槽位映射到 (cx, cy, rotationDeg)。
     * torsoOrder 用于把各 TORSO 槽位均匀分布在颈与根之间。
     */
    private fun slotGeometry(
        slot: Slot, slotIndex: Int,
    ): Triple<Float, Float, Float> = when (slot) {
        // ---- HEAD / BODY 核心段 ----
        // HEAD 取鼻尖与颈部的中点
        Slot.HEAD   -> {
            val h = midPoint(Joint.NOSE, Joint.NECK)
            Triple(h.x, h.y, 0f)
        }
        // HEAD2 = 鼻尖到颈部 1/4 处
        Slot.HEAD2  -> {
            val nose = pointOf(Joint.NOSE); val neck = pointOf(Joint.NECK)
            // Places HEAD2 a quarter of the way from nose toward neck, nearer the nose than HEAD's
            // halfway point.
            Triple(nose.x + (neck.x - nose.x) * 0.25f,
                   nose.y + (neck.y - nose.y) * 0.25f, 0f)
        }
        Slot.TORSO,  Slot.TORSO2, Slot.TORSO3,
        Slot.TORSO4, Slot.TORSO5, Slot.TORSO6 -> {
            // 躯干均匀铺在 [neck, root] 线段上，按 torsoOrder 中的次序排列
            val order = torsoOrder.indexOf(slotIndex)
            // With 8 body icons, the TORSO slots sit at indices 1, 6 and 7. That gives orders 0, 1
            // and 2, and t = 1/4, 2/4 and 3/4 between neck and root. A lone TORSO sits at t = 1/2.
            val t = if (order >= 0) (order + 1).toFloat() / (torsoOrder.size + 1) else 0.5f
            val nk = pointOf(Joint.NECK); val rt = pointOf(Joint.ROOT)
            Triple(nk.x + (rt.x - nk.x) * t,
                   nk.y + (rt.y - nk.y) * t, 0f)
        }
        // SHO_L/R / HIP_L/R：直接取对应关节位置
        Slot.SHO_L -> {
            val j = pointOf(Joint.LSHO); Triple(j.x, j.y, 0f)
        }
        Slot.SHO_R -> {
            val j = pointOf(Joint.RSHO); Triple(j.x, j.y, 0f)
        }
        Slot.HIP_L -> {
            val j = pointOf(Joint.LHIP); Triple(j.x, j.y, 0f)
        }
        Slot.HIP_R -> {
            val j = pointOf(Joint.RHIP); Triple(j.x, j.y, 0f)
        }

        // ---- ARM 系列：骨段中点 + 方向 ----
        Slot.ARM_L   -> segment(Joint.LSHO, Joint.LWRI)
        Slot.ARM_R   -> segment(Joint.RSHO, Joint.RWRI)
        Slot.ARM_L_U -> segment(Joint.LSHO, Joint.LELB)
        Slot.ARM_L_M -> segment(Joint.LELB, Joint.LWRI)
        // The _L slot marks the wrist point itself with no rotation, while the _U and _M slots
        // cover the upper and middle segments.
        Slot.ARM_L_L -> {
            val j = pointOf(Joint.LWRI); Triple(j.x, j.y, 0f)
        }
        Slot.ARM_R_U -> segment(Joint.RSHO, Joint.RELB)
        Slot.ARM_R_M -> segment(Joint.RELB, Joint.RWRI)
        Slot.ARM_R_L -> {
            val j = pointOf(Joint.RWRI); Triple(j.x, j.y, 0f)
        }

        // ---- LEG 系列 ----
        Slot.LEG_L   -> segment(Joint.LHIP, Joint.LANK)
        Slot.LEG_R   -> segment(Joint.RHIP, Joint.RANK)
        Slot.LEG_L_U -> segment(Joint.LHIP, Joint.LKNE)
        Slot.LEG_L_M -> segment(Joint.LKNE, Joint.LANK)
        Slot.LEG_L_L -> {
            val j = pointOf(Joint.LANK); Triple(j.x, j.y, 0f)
        }
        Slot.LEG_R_U -> segment(Joint.RHIP, Joint.RKNE)
        Slot.LEG_R_M -> segment(Joint.RKNE, Joint.RANK)
        Slot.LEG_R_L -> {
            val j = pointOf(Joint.RANK); Triple(j.x, j.y, 0f)
        }
        // LEG_C appears only in the five-icon plan. It spans from the hip midpoint to the ankle
        // midpoint, so one icon stands for both legs.
        Slot.LEG_C   -> segment(
            midPoint(Joint.LHIP, Joint.RHIP),
            midPoint(Joint.LANK, Joint.RANK)
        )
    }
}
