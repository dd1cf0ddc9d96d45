/*
 * On every preferences snapshot, asks SecureApiKeyStore for the key. Its separate file takes
 * precedence, and the old preferences entry is used only when that file has nothing.
 */
package com.alrario.app.data.local

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class GroqApiKeyCollector(
    private val collector: FlowCollector<String>,
    private val store: SettingsDataStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Hands the raw preference value, possibly null, to read with the "groq_api_key" name and
        // emits its result.
        collector.emit(store.secureApiKeyStore.read("groq_api_key", value[SettingsDataStore.KEY_GROQ_API_KEY]))
    }
}
