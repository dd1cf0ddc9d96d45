/*
 * Writes the offline audio cache on/off flag into preferences exactly as given.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.setOfflineAudioCacheEnabled(enabled: Boolean) {
    this[SettingsDataStore.KEY_OFFLINE_AUDIO_CACHE_ENABLED] = enabled
}
