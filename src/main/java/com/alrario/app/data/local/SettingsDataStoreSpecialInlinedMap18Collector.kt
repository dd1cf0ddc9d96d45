package com.alrario.app.data.local

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class SettingsDataStoreSpecialInlinedMap18Collector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val preferences = value
        // An absent account-linked key reads as false, so an empty store emits false.
        collector.emit(preferences.get(SettingsDataStore.KEY_ACCOUNT_LINKED) ?: false)
    }
}
