/*
 * Turns each preferences snapshot into an ElevenLabsVoice for collectors.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.Preferences
import com.alrario.app.domain.ElevenLabsVoice
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ElevenLabsVoiceFlow(private val flow: Flow<Preferences>) : Flow<ElevenLabsVoice> {
    override suspend fun collect(collector: FlowCollector<ElevenLabsVoice>) {
        // One emission per snapshot, even when only other keys changed; the id, null when unset,
        // goes to fromId.
        flow.collect { prefs ->
            collector.emit(ElevenLabsVoice.fromId(prefs[SettingsDataStore.KEY_ELEVENLABS_VOICE]))
        }
    }
}
