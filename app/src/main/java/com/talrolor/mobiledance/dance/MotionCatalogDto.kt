/*
 * Serializable catalog wrapper; absent fields decode as version 1 with no entries.
 */
package com.talrolor.mobiledance.dance

import kotlinx.serialization.Serializable

@Serializable
internal data class MotionCatalogDto(
    val schemaVersion: Int = 1,
    val entries: List<MotionCatalogEntry> = emptyList(),
)
