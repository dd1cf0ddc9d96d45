/*
 * Saves the music fade length clamped to 0.35–3.0 seconds, so 5.0 is stored as 3.0 and 0.1 as
 * 0.35.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.setMusicFadeSeconds(seconds: Float) {
    this[SettingsDataStore.KEY_MUSIC_FADE_SECONDS] = seconds.coerceIn(0.35f, 3.0f)
}
