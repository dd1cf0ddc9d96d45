/*
 * Adapts DataStore preference snapshots into TtsVoice values through TtsVoiceFlowCollector.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.Preferences

import com.alrario.app.domain.TtsVoice

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TtsVoiceFlow(private val flow: Flow<Preferences>) :
    Flow<TtsVoice> {
    override suspend fun collect(collector: FlowCollector<TtsVoice>) {
        // Nothing is read upstream until this flow is collected.
        flow.collect(TtsVoiceFlowCollector(collector))
    }
}
