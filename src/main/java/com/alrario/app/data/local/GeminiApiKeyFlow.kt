/*
 * Emits the resolved key only when the preferences flow emits. A write that touches only
 * SecureApiKeyStore's file does not start an emission by itself.
 */
package com.alrario.app.data.local

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class GeminiApiKeyFlow(
    private val upstream: Flow<Preferences>,
    private val store: SettingsDataStore,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // The store is passed into each new collector so every emission reads through
        // secureApiKeyStore.
        upstream.collect(GeminiApiKeyCollector(collector, store))
    }
}
