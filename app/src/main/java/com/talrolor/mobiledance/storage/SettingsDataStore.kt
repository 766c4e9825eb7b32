/*
 * The Preferences DataStore behind SettingsRepository, one per process.
 */
package com.talrolor.mobiledance.storage

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")
