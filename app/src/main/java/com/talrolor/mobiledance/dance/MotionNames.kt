/*
 * Chooses a motion's display name from the default locale's language.
 */
package com.talrolor.mobiledance.dance

import java.util.Locale

fun localizedMotionName(zh: String, en: String): String {
    val lang = Locale.getDefault().language
    return when {
        lang.startsWith("zh") -> zh
        // Outside zh locales, a blank English name falls back to zh.
        en.isNotBlank() -> en
        else -> zh
    }
}
