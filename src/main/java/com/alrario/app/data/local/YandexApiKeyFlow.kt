/*
 * Collecting subscribes to the preferences flow with a YandexApiKeyCollector that uses the given
 * store, creating one per collect call.
 */
package com.alrario.app.data.local

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class YandexApiKeyFlow(private val upstream: Flow<Preferences>, private val store: SettingsDataStore) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(YandexApiKeyCollector(collector, store))
    }
}
