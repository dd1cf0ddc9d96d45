/*
 * Adapts DataStore preference snapshots into TtsGender values through TtsGenderFlowCollector, one
 * value per snapshot.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.Preferences

import com.alrario.app.domain.TtsGender

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TtsGenderFlow(private val flow: Flow<Preferences>) :
    Flow<TtsGender> {
    override suspend fun collect(collector: FlowCollector<TtsGender>) {
        // Cold: upstream is read only while collected.
        flow.collect(TtsGenderFlowCollector(collector))
    }
}
