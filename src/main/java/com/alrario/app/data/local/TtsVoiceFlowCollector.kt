/*
 * Maps each snapshot's voice key through TtsVoice.fromId and emits it downstream, one value per
 * snapshot.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.Preferences

import com.alrario.app.domain.TtsVoice

import kotlinx.coroutines.flow.FlowCollector

class TtsVoiceFlowCollector(private val collector: FlowCollector<TtsVoice>) :
    FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An unset key reaches fromId as null.
        collector.emit(
            TtsVoice.fromId(value[SettingsDataStore.KEY_TTS_VOICE]),
        )
    }
}
