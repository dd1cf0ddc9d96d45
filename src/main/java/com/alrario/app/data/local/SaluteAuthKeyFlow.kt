/*
 * Each collection wraps the caller's collector in a SaluteAuthKeyCollector bound to the same
 * store, so the key is read again on every upstream emission.
 */
package com.alrario.app.data.local

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class SaluteAuthKeyFlow(private val upstream: Flow<Preferences>, private val store: SettingsDataStore) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(SaluteAuthKeyCollector(collector, store))
    }
}
