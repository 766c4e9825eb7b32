/*
 * Stores a language choice under one SharedPreferences key and applies it when an Activity's base
 * Context is wrapped. setTag only writes the preference, so a new choice takes effect on the next
 * wrap call, for example when an activity is recreated.
 */
package com.talrolor.mobiledance.util

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * In-app language override (中文 / English / follow system), persisted in
 * SharedPreferences. `Activity.attachBaseContext` wraps the base Context with
 * the chosen locale.
 */
object AppLocale {
    private const val PREFS = "app_locale"
    private const val KEY = "language"

    const val TAG_SYSTEM = "system"
    const val TAG_ZH = "zh"
    const val TAG_EN = "en"

    // Tag that the most recent `wrap()` applied. For TAG_SYSTEM this updates on
    // every wrap as well, so it always reflects the last wrapped Context.
    @Volatile
    var appliedTag: String = TAG_SYSTEM
        private set

    /**
     * A missing key or a stored null both fall back to TAG_SYSTEM.
     */
    fun currentTag(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY, TAG_SYSTEM) ?: TAG_SYSTEM

    fun setTag(context: Context, tag: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY, tag).apply()
    }

    /** Wraps a Context with the persisted locale. Call from `Activity.attachBaseContext`. */
    fun wrap(base: Context): Context {
        val tag = currentTag(base)
        appliedTag = tag
        // Following the system returns the base Context untouched, so the device locale applies,
        // and puts the JVM default locale back to it after an earlier override.
        if (tag == TAG_SYSTEM) { Locale.setDefault(base.resources.configuration.locales[0]); return base }
        // Any tag other than TAG_ZH, including an unknown stored value, maps to English.
        val locale = when (tag) {
            TAG_ZH -> Locale.SIMPLIFIED_CHINESE
            else -> Locale.ENGLISH
        }
        // The JVM default locale is changed too, so code that formats with the default Locale
        // matches the resources.
        Locale.setDefault(locale)
        // The configuration is copied so that the base Context's own configuration is not mutated.
        val config = Configuration(base.resources.configuration)
        config.setLocale(locale)
        return base.createConfigurationContext(config)
    }
}
