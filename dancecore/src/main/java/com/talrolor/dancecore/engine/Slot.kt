/*
 * Enumerates every body slot as one flat set; declaration order fixes each value's ordinal, so
 * reordering changes ordinals.
 */
package com.talrolor.dancecore.engine

/** 统一槽位 */
enum class Slot {
    HEAD, HEAD2,
    TORSO, TORSO2, TORSO3, TORSO4, TORSO5, TORSO6,
    ARM_L, ARM_R,
    ARM_L_U, ARM_L_M, ARM_L_L,
    ARM_R_U, ARM_R_M, ARM_R_L,
    LEG_L, LEG_R,
    LEG_L_U, LEG_L_M, LEG_L_L,
    LEG_R_U, LEG_R_M, LEG_R_L,
    LEG_C,
    SHO_L, SHO_R,
    HIP_L, HIP_R,
}
