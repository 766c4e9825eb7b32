/*
 * Holds one uniform scale plus a pixel offset mapping normalized motion points to stage pixels;
 * map applies mapX and mapY per component.
 */
package com.talrolor.dancecore.engine

import com.talrolor.dancecore.math.Vec2

/**
 * motion 坐标(normalized) → 舞台屏幕 px 的仿射变换。
 *   screenX = offsetX + scale * mx
 *   screenY = offsetY + scale * my
 * 即一次性：offset + uniformScale。
 */
data class StageTransform(
    val scale: Float,   // 像素/normalized 单位
    val offsetX: Float, // normalized x=0 映射到的屏幕 px（已含居中偏移）
    val offsetY: Float,
) {
    fun mapX(x: Float): Float = offsetX + scale * x
    fun mapY(y: Float): Float = offsetY + scale * y
    fun map(p: Vec2): Vec2 = Vec2(mapX(p.x), mapY(p.y))
}
