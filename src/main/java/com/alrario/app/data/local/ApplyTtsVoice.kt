/*
 * Stores the voice's id under the TTS voice key of the given mutable preferences.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

import com.alrario.app.domain.TtsVoice

fun applyTtsVoice(prefs: MutablePreferences, voice: TtsVoice) {
    prefs[SettingsDataStore.KEY_TTS_VOICE] = voice.id
}
