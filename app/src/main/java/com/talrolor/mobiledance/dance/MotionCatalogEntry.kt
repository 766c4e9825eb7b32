/*
 * Serializable motion record: only id and name are required, while nameEn, hasBall and durationSec
 * take their defaults when absent.
 */
package com.talrolor.mobiledance.dance

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MotionCatalogEntry(
    val id: String,
    val name: String,
    @SerialName("name_en") val nameEn: String = "",
    val hasBall: Boolean = false,
    val durationSec: Float = 0f,
)
