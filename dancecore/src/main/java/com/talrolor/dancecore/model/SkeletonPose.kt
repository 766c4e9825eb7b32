/*
 * Holds one mutable pose as parallel x, y and confidence arrays indexed by Joint.ordinal, plus an
 * optional ball. copyFrom overwrites every field, so one instance can be refilled instead of
 * reallocated. boundsWithBall folds the present joints and the ball's square into a single Bounds.
 */
package com.talrolor.dancecore.model

import com.talrolor.dancecore.math.Bounds

/**
 * 可变骨骼姿态（17 个关节）。
 */
class SkeletonPose {
    val xs = FloatArray(Joint.COUNT)
    val ys = FloatArray(Joint.COUNT)
    val conf = FloatArray(Joint.COUNT)   // ≤0 表示关节不存在

    // 球（可选道具）
    var hasBall: Boolean = false
    var ballX = 0f; var ballY = 0f; var ballRadius = 0f; var ballVisibility = 0f

    fun setJoint(j: Joint, x: Float, y: Float, confidence: Float) {
        xs[j.ordinal] = x; ys[j.ordinal] = y; conf[j.ordinal] = confidence
    }
    fun getJoint(j: Joint): JointPoint =
        JointPoint(xs[j.ordinal], ys[j.ordinal], conf[j.ordinal])
    fun jointPresent(j: Joint) = conf[j.ordinal] > 0f

    /** 把 other 的全部数据拷进 this */
    fun copyFrom(other: SkeletonPose) {
        System.arraycopy(other.xs, 0, xs, 0, Joint.COUNT)
        System.arraycopy(other.ys, 0, ys, 0, Joint.COUNT)
        System.arraycopy(other.conf, 0, conf, 0, Joint.COUNT)
        ballX = other.ballX; ballY = other.ballY
        ballRadius = other.ballRadius; ballVisibility = other.ballVisibility
        hasBall = other.hasBall
    }

    /** 可见关节 + 球的包围盒 */
    fun boundsWithBall(): Bounds {
        // Starts from Bounds.EMPTY and unions a zero-size box for each joint whose confidence is
        // above zero. With no present joint and no ball, the result stays Bounds.EMPTY.
        var b = Bounds.EMPTY
        for (i in 0 until Joint.COUNT) {
            if (conf[i] <= 0f) continue
            b = b.union(Bounds(xs[i], ys[i], xs[i], ys[i]))
        }
        if (hasBall) {
            b = b.union(
                Bounds(ballX - ballRadius, ballY - ballRadius,
                       ballX + ballRadius, ballY + ballRadius)
            )
        }
        return b
    }
}
