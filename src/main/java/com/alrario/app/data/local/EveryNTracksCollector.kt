/*
 * Maps each preferences snapshot to the stored every-N-tracks count, using 3 for a store where the
 * key has never been written.
 */
package com.alrario.app.data.local

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class EveryNTracksCollector(private val collector: FlowCollector<Int>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Falls back to 3 only when the key is absent; a stored 0 or negative value passes through
        // unchecked.
        collector.emit(value[SettingsDataStore.KEY_EVERY_N_TRACKS] ?: 3)
    }
}
