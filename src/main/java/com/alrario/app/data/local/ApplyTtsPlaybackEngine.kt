/*
 * Writes the given playback engine's id into the mutable preferences under the playback engine
 * key.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

import com.alrario.app.domain.TtsPlaybackEngine

fun applyTtsPlaybackEngine(prefs: MutablePreferences, engine: TtsPlaybackEngine) {
    prefs[SettingsDataStore.KEY_TTS_PLAYBACK_ENGINE] = engine.id
}
