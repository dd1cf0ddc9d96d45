/*
 * Saves the chosen Edge voice preset by its id and removes any stored Silero preset, so only the
 * Edge choice stays set.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.MutablePreferences
import com.alrario.app.domain.EdgeVoicePreset

internal fun MutablePreferences.applyEdgeVoicePreset(preset: EdgeVoicePreset) {
    this[SettingsDataStore.KEY_EDGE_VOICE_PRESET] = preset.id
    remove(SettingsDataStore.KEY_SILERO_VOICE_PRESET)
}
