/*
 * Five states of the character's dance state machine, from idle to returning.
 */
package com.talrolor.mobiledance.dance

/** 角色状态机。 */
enum class DanceState {
    IDLE,
    GATHERING,
    DANCING,
    PAUSED,
    RETURNING,
}
