/*
 * Reads the custom model id from each preferences snapshot and forwards it untrimmed. Unlike the
 * local model id, no default replaces an empty value.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class OpenRouterCustomModelCollector(private val collector: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An unset key emits an empty string rather than null, so downstream never sees null.
        collector.emit(value[SettingsDataStore.KEY_OPENROUTER_CUSTOM_MODEL] ?: "")
    }
}
