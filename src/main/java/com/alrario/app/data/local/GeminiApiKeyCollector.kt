/*
 * Resolves the key for each preferences snapshot through SecureApiKeyStore. A value in that
 * store's own file wins, and the preferences entry passed in serves only as the fallback.
 */
package com.alrario.app.data.local

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class GeminiApiKeyCollector(
    private val collector: FlowCollector<String>,
    private val store: SettingsDataStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Hands the raw preference value, possibly null, to read with the "gemini_api_key" name
        // and emits its result.
        collector.emit(store.secureApiKeyStore.read("gemini_api_key", value[SettingsDataStore.KEY_GEMINI_API_KEY]))
    }
}
