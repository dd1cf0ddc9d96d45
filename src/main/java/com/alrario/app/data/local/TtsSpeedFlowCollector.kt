/*
 * Maps each snapshot's speed key through TtsSpeed.fromId and emits the result, repeats included.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.Preferences

import com.alrario.app.domain.TtsSpeed

import kotlinx.coroutines.flow.FlowCollector

class TtsSpeedFlowCollector(private val collector: FlowCollector<TtsSpeed>) :
    FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key is passed as null.
        collector.emit(
            TtsSpeed.fromId(value[SettingsDataStore.KEY_TTS_SPEED]),
        )
    }
}
