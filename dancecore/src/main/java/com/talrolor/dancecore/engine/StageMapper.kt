/*
 * Maps normalized motion coordinates to stage pixels: compute fits a margin-expanded box into the
 * stage, shrinks it by stageScale and centers it. ensureInside then only shifts the offsets of a
 * transform so the given content bounds land on stage; scale never changes there.
 */
package com.talrolor.dancecore.engine

import com.talrolor.dancecore.math.Bounds
import kotlin.math.min

/**
 * motion normalized→stage px 映射
 * （motionBounds + stageSize + stageScale + iconMargin + 居中）。
 */
object StageMapper {
    /**
     * @param motionBounds 骨架包围盒（motion normalized 坐标系）
     * @param stageW,stageH 舞台尺寸（px）
     * @param stageScale 人物舞台缩放（0.1..1）
     * @param iconMarginNormalized 包围盒外扩的边距（normalized）
     */
    fun compute(
        motionBounds: Bounds,
        stageW: Float, stageH: Float,
        stageScale: Float,
        iconMarginNormalized: Float,
    ): StageTransform {
        require(stageW > 0f && stageH > 0f) { "舞台尺寸非法 $stageW x $stageH" }
        // Invalid bounds (negative size or non-finite edges, such as Bounds.EMPTY) fall back to a
        // fixed default box, so an empty skeleton still gets a usable transform.
        val b0 = if (motionBounds.isValid) motionBounds else Bounds(0.3f, 0.1f, 0.7f, 0.8f)
        val b = b0.expanded(iconMarginNormalized.coerceAtLeast(0f))
        // The 0.01 floor keeps the fit division finite when the box collapses to a point or line.
        val bw = b.width.coerceAtLeast(0.01f)
        val bh = b.height.coerceAtLeast(0.01f)

        // contain 适配：选能把动作包围盒塞进舞台的最大 contentScale，再乘 stageScale
        val sFit = min(stageW / bw, stageH / bh)
        // Example: stage 1000x500 and box 0.5x0.5 give sFit = min(2000, 1000) = 1000; stageScale
        // 0.5 makes scale 500.
        val scale = sFit * stageScale.coerceIn(0.1f, 1.0f)

        // 居中：把缩放后的包围盒放到舞台中央
        val offsetX = (stageW - bw * scale) * 0.5f - b.minX * scale
        val offsetY = (stageH - bh * scale) * 0.5f - b.minY * scale
        return StageTransform(scale, offsetX, offsetY)
    }

    /** 防人形跑出舞台：把映射后的内容包围盒收回舞台内 */
    fun ensureInside(t: StageTransform, stageW: Float, stageH: Float,
                     contentBounds: Bounds): StageTransform {
        val left = t.mapX(contentBounds.minX)
        val right = t.mapX(contentBounds.maxX)
        val top = t.mapY(contentBounds.minY)
        val bottom = t.mapY(contentBounds.maxY)
        var dx = 0f; var dy = 0f
        if (left < 0f) dx = -left
        // A right or bottom overflow overwrites the left or top correction, so content larger than
        // the stage is pinned to the right or bottom edge.
        if (right > stageW) dx = stageW - right
        if (top < 0f) dy = -top
        if (bottom > stageH) dy = stageH - bottom
        return if (dx == 0f && dy == 0f) t else StageTransform(t.scale, t.offsetX + dx, t.offsetY + dy)
    }
}
