/*
 * Maps each preferences snapshot to the stored set of genre strings, forwarded as stored with no
 * trimming or case folding.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SpecificGenresCollector(private val collector: FlowCollector<Set<String>>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An absent genre set is emitted as an empty set, never null.
        collector.emit(value[SettingsDataStore.KEY_SPECIFIC_GENRES] ?: emptySet())
    }
}
