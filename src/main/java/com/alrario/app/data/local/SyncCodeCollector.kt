/*
 * Extracts the sync code from each preferences snapshot and forwards it as stored, without
 * trimming, once per snapshot.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SyncCodeCollector(private val collector: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
                    // A missing sync code is emitted as an empty string rather than null.
                    collector.emit(value[SettingsDataStore.KEY_SYNC_CODE] ?: "")
    }
}
