/*
 * For every preferences snapshot, asks the store's secureApiKeyStore for the entry named
 * salute_auth_key and emits the String it returns.
 */
package com.alrario.app.data.local

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class SaluteAuthKeyCollector(private val downstream: FlowCollector<String>, private val store: SettingsDataStore) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // The plain preference value is passed as the second argument, so read sees both the
        // stored entry and the raw preference.
        downstream.emit(store.secureApiKeyStore.read("salute_auth_key", value[SettingsDataStore.KEY_SALUTE_AUTH_KEY]))
    }
}
