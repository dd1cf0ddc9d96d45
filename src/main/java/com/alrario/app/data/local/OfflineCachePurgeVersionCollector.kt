/*
 * Turns each DataStore Preferences snapshot into the stored offline cache purge version and
 * forwards it to the wrapped collector, using 0 when the key is unset.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class OfflineCachePurgeVersionCollector(private val collector: FlowCollector<Int>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val prefs = value
        collector.emit(prefs[SettingsDataStore.KEY_OFFLINE_CACHE_PURGE_VERSION] ?: 0)
    }
}
