/*
 * Persists the music interruption mode by writing its id string under the interruption mode key.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.MutablePreferences
import com.alrario.app.domain.MusicInterruptionMode

internal suspend fun MutablePreferences.setMusicInterruptionMode(mode: MusicInterruptionMode) {
    this[SettingsDataStore.KEY_MUSIC_INTERRUPTION_MODE] = mode.id
}
