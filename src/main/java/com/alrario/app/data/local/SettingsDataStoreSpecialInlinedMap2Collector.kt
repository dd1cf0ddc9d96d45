package com.alrario.app.data.local

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class SettingsDataStoreSpecialInlinedMap2Collector(private val collector: FlowCollector<Int>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val preferences = value
        // Falls back to 3 only when the key is absent; a stored 0 or negative value passes through
        // unchecked.
        val int: Int = preferences.get(SettingsDataStore.KEY_EVERY_N_TRACKS) ?: 3
        collector.emit(int)
    }
}
