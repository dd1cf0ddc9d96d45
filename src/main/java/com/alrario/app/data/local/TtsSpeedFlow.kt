/*
 * Adapts DataStore preference snapshots into TtsSpeed values by delegating to
 * TtsSpeedFlowCollector.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.Preferences

import com.alrario.app.domain.TtsSpeed

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TtsSpeedFlow(private val flow: Flow<Preferences>) :
    Flow<TtsSpeed> {
    override suspend fun collect(collector: FlowCollector<TtsSpeed>) {
        // A fresh upstream subscription runs per collection.
        flow.collect(TtsSpeedFlowCollector(collector))
    }
}
