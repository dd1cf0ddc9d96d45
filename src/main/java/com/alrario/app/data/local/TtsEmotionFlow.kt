/*
 * Adapts DataStore preference snapshots into TtsEmotion values, delegating the per-snapshot
 * mapping to TtsEmotionFlowCollector.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.Preferences

import com.alrario.app.domain.TtsEmotion

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TtsEmotionFlow(private val flow: Flow<Preferences>) :
    Flow<TtsEmotion> {
    override suspend fun collect(collector: FlowCollector<TtsEmotion>) {
        // Upstream is collected only when this flow is.
        flow.collect(TtsEmotionFlowCollector(collector))
    }
}
