/*
 * Maps each snapshot's gender key through TtsGender.fromId and emits it, repeats included.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.Preferences

import com.alrario.app.domain.TtsGender

import kotlinx.coroutines.flow.FlowCollector

class TtsGenderFlowCollector(private val collector: FlowCollector<TtsGender>) :
    FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key is passed as null.
        collector.emit(
            TtsGender.fromId(value[SettingsDataStore.KEY_TTS_GENDER]),
        )
    }
}
