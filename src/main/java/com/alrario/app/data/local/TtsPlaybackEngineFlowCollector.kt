/*
 * Resolves the stored playback engine id of each snapshot via TtsPlaybackEngine.fromId and emits
 * it, one emission per snapshot.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.Preferences

import com.alrario.app.domain.TtsPlaybackEngine

import kotlinx.coroutines.flow.FlowCollector

class TtsPlaybackEngineFlowCollector(
    private val collector: FlowCollector<TtsPlaybackEngine>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An unset key yields null for fromId.
        collector.emit(
            TtsPlaybackEngine.fromId(value[SettingsDataStore.KEY_TTS_PLAYBACK_ENGINE]),
        )
    }
}
