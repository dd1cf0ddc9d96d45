/*
 * Maps each snapshot's emotion key through TtsEmotion.fromId and emits the result, without
 * dropping repeats.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.Preferences

import com.alrario.app.domain.TtsEmotion

import kotlinx.coroutines.flow.FlowCollector

class TtsEmotionFlowCollector(private val collector: FlowCollector<TtsEmotion>) :
    FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An absent key reaches fromId as null.
        collector.emit(
            TtsEmotion.fromId(value[SettingsDataStore.KEY_TTS_EMOTION]),
        )
    }
}
