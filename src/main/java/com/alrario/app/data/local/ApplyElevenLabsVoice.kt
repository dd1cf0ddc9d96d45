/*
 * Persists the selected ElevenLabs voice under its settings key, storing the voice's id.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.MutablePreferences
import com.alrario.app.domain.ElevenLabsVoice

internal fun MutablePreferences.applyElevenLabsVoice(voice: ElevenLabsVoice) {
    this[SettingsDataStore.KEY_ELEVENLABS_VOICE] = voice.id
}
