package com.alrario.app.data.local

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class SettingsDataStoreSpecialInlinedMap19Collector(private val collector: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val preferences = value
        // A missing email becomes an empty string; surrounding whitespace is trimmed, so "  x "
        // emits "x".
        collector.emit((preferences.get(SettingsDataStore.KEY_ACCOUNT_EMAIL) ?: "").trim())
    }
}
