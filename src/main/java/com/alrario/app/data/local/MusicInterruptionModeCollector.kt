/*
 * Converts each preferences snapshot into a MusicInterruptionMode and forwards it, one emission
 * per snapshot.
 */
package com.alrario.app.data.local

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences
import com.alrario.app.domain.MusicInterruptionMode

class MusicInterruptionModeCollector(private val downstream: FlowCollector<MusicInterruptionMode>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // This is null when the key was never written; fromId receives it unchanged and picks the
        // mode.
        val stored = value[SettingsDataStore.KEY_MUSIC_INTERRUPTION_MODE]
        downstream.emit(MusicInterruptionMode.fromId(stored))
    }
}
