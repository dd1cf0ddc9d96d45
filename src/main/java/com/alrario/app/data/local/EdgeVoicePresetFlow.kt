/*
 * Adapts DataStore preference snapshots into Edge voice presets, one preset per snapshot.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.Preferences

import com.alrario.app.domain.EdgeVoicePreset

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class EdgeVoicePresetFlow(private val flow: Flow<Preferences>) :
    Flow<EdgeVoicePreset> {
    override suspend fun collect(collector: FlowCollector<EdgeVoicePreset>) {
        // Each collection wraps its collector anew and re-subscribes upstream.
        flow.collect(EdgeVoicePresetFlowCollector(collector))
    }
}
