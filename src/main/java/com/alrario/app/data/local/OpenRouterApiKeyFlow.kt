/*
 * Exposes the resolved key as a String flow driven only by upstream preferences emissions. A write
 * that touches only SecureApiKeyStore's file becomes visible at the next preferences change, not
 * at once.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each collect starts a new collection of the wrapped flow through a fresh collector holding
 * store.
 */
class OpenRouterApiKeyFlow(private val flow: Flow<Preferences>, private val store: SettingsDataStore) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(
            OpenRouterApiKeyCollector(
                collector = collector,
                store = store
            )
        )
    }

}
