/*
 * Resolves the key through the store's SecureApiKeyStore on every preferences snapshot. An entry
 * in the separate file beats the leftover preferences value, and the result is an empty string
 * when neither holds one.
 */
package com.alrario.app.data.local

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class OpenRouterApiKeyCollector(
    private val collector: FlowCollector<String>,
    private val store: SettingsDataStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Hands the raw preference value, possibly null, to read with the "openrouter_api_key"
        // name, emitting whatever read returns.
        collector.emit(store.secureApiKeyStore.read("openrouter_api_key", value[SettingsDataStore.KEY_OPENROUTER_API_KEY]))
    }
}
