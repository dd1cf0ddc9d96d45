/*
 * Reads the Yandex API key through secureApiKeyStore for each preferences snapshot and emits the
 * result, once per snapshot.
 */
package com.alrario.app.data.local

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class YandexApiKeyCollector(private val downstream: FlowCollector<String>, private val store: SettingsDataStore) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // The raw KEY_YANDEX_API_KEY preference, which may be null, goes in as read's second
        // argument.
        val storedKey = store.secureApiKeyStore.read("yandex_api_key", value[SettingsDataStore.KEY_YANDEX_API_KEY])
        downstream.emit(storedKey)
    }
}
