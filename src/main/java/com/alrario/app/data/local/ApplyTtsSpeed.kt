/*
 * Stores the speed's id under the TTS speed key of the given mutable preferences.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

import com.alrario.app.domain.TtsSpeed

fun applyTtsSpeed(prefs: MutablePreferences, speed: TtsSpeed) {
    prefs[SettingsDataStore.KEY_TTS_SPEED] = speed.id
}
