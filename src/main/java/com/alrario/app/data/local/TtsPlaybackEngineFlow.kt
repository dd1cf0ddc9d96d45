/*
 * Adapts DataStore preference snapshots into TtsPlaybackEngine values, wrapping every downstream
 * collector in TtsPlaybackEngineFlowCollector.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.Preferences

import com.alrario.app.domain.TtsPlaybackEngine

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TtsPlaybackEngineFlow(private val flow: Flow<Preferences>) :
    Flow<TtsPlaybackEngine> {
    override suspend fun collect(collector: FlowCollector<TtsPlaybackEngine>) {
        // Each collection starts its own upstream subscription.
        flow.collect(TtsPlaybackEngineFlowCollector(collector))
    }
}
