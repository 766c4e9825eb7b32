package com.talrolor.mobiledance.launcher

/** Stable identity for an installed launcher entry. */
data class AppKey(
    val componentFlat: String,
    val userSerial: Long,
)
