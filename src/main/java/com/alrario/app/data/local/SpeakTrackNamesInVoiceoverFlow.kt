/*
 * Exposes whether track names are spoken in voiceover, as a Boolean flow over preferences
 * snapshots.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SpeakTrackNamesInVoiceoverFlow(private val flow: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // On by default: an unset key emits true on every upstream emission.
        flow.collect { prefs ->
            collector.emit(prefs[SettingsDataStore.KEY_SPEAK_TRACK_NAMES_IN_VOICEOVER] ?: true)
        }
    }
}
