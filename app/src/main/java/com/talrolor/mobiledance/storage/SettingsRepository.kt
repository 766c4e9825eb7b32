/*
 * Persists launcher settings in a Preferences DataStore and exposes them as one observed
 * LauncherSettings stream. Each setter writes a single key, and every collector of settings then
 * receives a rebuilt snapshot. Numeric values are clamped both when written and when read, so the
 * two sides share the same ranges.
 */
package com.talrolor.mobiledance.storage

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class SettingsRepository(private val context: Context) {
    /**
     * Missing keys fall back to defaults, so an empty store reads as motion "basketball", speed 1f
     * and 24 icons. Clamping on read also bounds any out-of-range stored value: an iconCount of 40
     * arrives as 24. ballItemId has no default and stays null when absent.
     */
    val settings: Flow<LauncherSettings> =
        context.dataStore.data.map { prefs ->
            LauncherSettings(
                motionId = prefs[Keys.MOTION_ID] ?: "basketball",
                autoPlay = prefs[Keys.AUTO_PLAY] ?: false,
                speed = (prefs[Keys.SPEED] ?: 1f).coerceIn(0.5f, 2f),
                stageScale = (prefs[Keys.STAGE_SCALE] ?: 0.65f).coerceIn(0.4f, 0.85f),
                iconCount = (prefs[Keys.ICON_COUNT] ?: 24).coerceIn(5, 24),
                showLabels = prefs[Keys.SHOW_LABELS] ?: true,
                ballItemId = prefs[Keys.BALL_ITEM_ID],
                fixedBpm = (prefs[Keys.FIXED_BPM] ?: 120).coerceIn(60, 180),
                performanceLock = prefs[Keys.PERFORMANCE_LOCK] ?: false,
                reduceMotion = prefs[Keys.REDUCE_MOTION] ?: false
            )
        }

    suspend fun setMotionId(v: String) = context.dataStore.edit { it[Keys.MOTION_ID] = v }
    suspend fun setAutoPlay(v: Boolean) = context.dataStore.edit { it[Keys.AUTO_PLAY] = v }
    /**
     * Writes use the same bounds as reads, so setSpeed(3f) stores 2f and setSpeed(0.1f) stores
     * 0.5f.
     */
    suspend fun setSpeed(v: Float) = context.dataStore.edit { it[Keys.SPEED] = v.coerceIn(0.5f, 2f) }
    suspend fun setStageScale(v: Float) = context.dataStore.edit { it[Keys.STAGE_SCALE] = v.coerceIn(0.4f, 0.85f) }
    suspend fun setIconCount(v: Int) = context.dataStore.edit { it[Keys.ICON_COUNT] = v.coerceIn(5, 24) }
    suspend fun setShowLabels(v: Boolean) = context.dataStore.edit { it[Keys.SHOW_LABELS] = v }

    // A null id clears the stored ball item.
    suspend fun setBallItemId(v: String?) {
        // DataStore's edit runs this block as one transactional update and suspends until the
        // change is persisted.
        context.dataStore.edit {
            if (v == null) {
                it.remove(Keys.BALL_ITEM_ID)
            } else {
                it[Keys.BALL_ITEM_ID] = v
            }
        }
    }

    suspend fun setFixedBpm(v: Int) = context.dataStore.edit { it[Keys.FIXED_BPM] = v.coerceIn(60, 180) }
    suspend fun setPerformanceLock(v: Boolean) = context.dataStore.edit { it[Keys.PERFORMANCE_LOCK] = v }
    suspend fun setReduceMotion(v: Boolean) = context.dataStore.edit { it[Keys.REDUCE_MOTION] = v }

    /**
     * These name strings identify the stored values, so renaming one leaves old data unread and
     * the default is used instead.
     */
    private object Keys {
        val MOTION_ID = stringPreferencesKey("motionId")
        val AUTO_PLAY = booleanPreferencesKey("autoPlay")
        val SPEED = floatPreferencesKey("speed")
        val STAGE_SCALE = floatPreferencesKey("stageScale")
        val ICON_COUNT = intPreferencesKey("iconCount")
        val SHOW_LABELS = booleanPreferencesKey("showLabels")
        val BALL_ITEM_ID = stringPreferencesKey("ballItemId")
        val FIXED_BPM = intPreferencesKey("fixedBpm")
        val PERFORMANCE_LOCK = booleanPreferencesKey("performanceLock")
        val REDUCE_MOTION = booleanPreferencesKey("reduceMotion")
    }
}
