/*
 * Emits the string stored under KEY_GROQ_CUSTOM_MODEL for each preferences snapshot to the
 * downstream collector.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class GroqCustomModelCollector(private val collector: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key gives an empty string, so downstream never receives null.
        val model = value[SettingsDataStore.KEY_GROQ_CUSTOM_MODEL] ?: ""
        collector.emit(model)
    }

}
