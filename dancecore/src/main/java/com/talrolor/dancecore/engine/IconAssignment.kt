/*
 * Maps a body-icon count in 5..24 to an ordered slot list that DanceEngine walks to fill buffer
 * entries. Counts 5 to 8 pick a fixed list, 9 to 11 extend BASE_9, and 12 uses BASE_12. From 13
 * upward it adds EXTRA_13_17 first and then EXTRA_18_24, so every list's length equals the count.
 */
package com.talrolor.dancecore.engine

/**
 * 动态图标分配器 —— 按舞蹈图标数（不含球）给出槽位序列。
 *
 * 舞蹈图标档位：
 *  5：头 / 躯干 / 左臂 / 右臂 / 腿
 *  6：头 / 躯干 / 左臂 / 右臂 / 左腿 / 右腿
 *  7：头 / 躯干 / 左臂 / 右臂 / 左腿 / 右腿 / 躯干2
 *  8：头 / 躯干 / 左臂 / 右臂 / 左腿 / 右腿 / 躯干2 / 躯干3
 *  9～11：在 BASE_9 基础上追加
 *  12：BASE_12
 *  13～24：在 BASE_12 基础上依次追加 EXTRA_13_17、EXTRA_18_24
 */
object IconAssignment {

    /** 舞蹈图标数上下限（不含球） */
    const val MIN_BODY_ICONS = 5
    /**
     * 24 is exactly BASE_12 plus the five and seven extra slots.
     */
    const val MAX_BODY_ICONS = 24

    /** 含球时的最小图标总数 */
    const val MIN_ICONS_WITH_BALL = 6

    /** 5～8 枚舞蹈图标的槽位序列 */
    private val BASE_5_8: List<List<Slot>> = listOf(
        listOf(          Slot.HEAD, Slot.TORSO,  Slot.ARM_L, Slot.ARM_R, Slot.LEG_C),
        listOf(          Slot.HEAD, Slot.TORSO,  Slot.ARM_L, Slot.ARM_R, Slot.LEG_L, Slot.LEG_R),
        listOf(          Slot.HEAD, Slot.TORSO,  Slot.ARM_L, Slot.ARM_R, Slot.LEG_L, Slot.LEG_R, Slot.TORSO2),
        listOf(          Slot.HEAD, Slot.TORSO,  Slot.ARM_L, Slot.ARM_R, Slot.LEG_L, Slot.LEG_R, Slot.TORSO2, Slot.TORSO3),
    )

    /** 9～11 枚的基础槽位序列 */
    private val BASE_9: List<Slot> = listOf(
        Slot.HEAD,  Slot.TORSO,
        Slot.ARM_L_U, Slot.ARM_L_L,
        Slot.ARM_R_U, Slot.ARM_R_L,
        Slot.LEG_L, Slot.LEG_R, Slot.TORSO2,
    )
    private val BASE_12: List<Slot> = listOf(
        Slot.HEAD,  Slot.TORSO,
        Slot.ARM_L_U, Slot.ARM_L_L,
        Slot.ARM_R_U, Slot.ARM_R_L,
        Slot.LEG_L_U, Slot.LEG_L_L, Slot.LEG_R_U, Slot.LEG_R_L,
        Slot.TORSO2, Slot.TORSO3,
    )
    /** 13 枚起依次追加的槽位 */
    private val EXTRA_13_17: List<Slot> = listOf(
        Slot.HEAD2, Slot.TORSO4, Slot.ARM_L_M, Slot.ARM_R_M, Slot.LEG_L_M,
    )
    private val EXTRA_18_24: List<Slot> = listOf(
        Slot.LEG_R_M, Slot.TORSO5, Slot.TORSO6, Slot.SHO_L, Slot.SHO_R, Slot.HIP_L, Slot.HIP_R,
    )

    /**
     * 给出 [bodyIconCount] 对应的动作槽位序列。
     *
     * @param bodyIconCount 舞蹈图标数量（不含球）
     */
    fun planFor(bodyIconCount: Int): List<Slot> {
        require(bodyIconCount in MIN_BODY_ICONS..MAX_BODY_ICONS) {
            "身体图标数 $bodyIconCount 超出 $MIN_BODY_ICONS..$MAX_BODY_ICONS"
        }
        if (bodyIconCount <= 8) {
            // Index 0 holds the five-slot list, so count − 5 selects the matching list.
            return BASE_5_8[bodyIconCount - MIN_BODY_ICONS]
        }
        if (bodyIconCount == 9)  return BASE_9
        // Adding a single Slot builds a new list of 10, and BASE_9 itself is never changed.
        if (bodyIconCount == 10) return BASE_9  + Slot.TORSO3
        if (bodyIconCount == 11) return BASE_9  + listOf(Slot.HEAD2, Slot.TORSO4)
        if (bodyIconCount == 12) return BASE_12
        // 13~24
        return buildList {
            addAll(BASE_12)
            val extra = bodyIconCount - 12
            // For example, 15 gives extra = 3 and adds HEAD2, TORSO4 and ARM_L_M. 20 gives extra =
            // 8, adds all five and then the first three of EXTRA_18_24, reaching 20.
            addAll(EXTRA_13_17.take(extra.coerceAtMost(EXTRA_13_17.size)))
            if (extra > 5) addAll(EXTRA_18_24.take(extra - 5))
        }
    }

    /**
     * 舞蹈图标数是否达到下限（hasBall 不参与判断）。
     *
     * @param bodyIcons 舞蹈图标数（不含球）
     * @param hasBall   是否有球图标
     */
    fun isValidBodyCount(bodyIcons: Int, hasBall: Boolean): Boolean {
        return bodyIcons >= MIN_BODY_ICONS
    }
}
