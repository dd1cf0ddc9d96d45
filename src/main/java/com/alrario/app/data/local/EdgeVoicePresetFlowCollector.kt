package com.alrario.app.data.local

import androidx.datastore.preferences.core.Preferences

import com.alrario.app.domain.EdgeVoicePreset

import kotlinx.coroutines.flow.FlowCollector

class EdgeVoicePresetFlowCollector(
    private val collector: FlowCollector<EdgeVoicePreset>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A stored Edge preset always wins, even when the Silero key differs. Null reaches fromId
        // only when both keys are absent.
        collector.emit(
            EdgeVoicePreset.fromId(
                // Falls back to the Silero preset key when no Edge preset is stored
                value[SettingsDataStore.KEY_EDGE_VOICE_PRESET]
                    ?: value[SettingsDataStore.KEY_SILERO_VOICE_PRESET],
            ),
        )
    }
}
