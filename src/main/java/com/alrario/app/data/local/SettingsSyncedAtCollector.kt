/*
 * Maps each preferences snapshot to the last settings sync time as a Long, forwarding one value
 * per snapshot.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SettingsSyncedAtCollector(private val collector: FlowCollector<Long>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Settings never synced read as 0L.
        collector.emit(value[SettingsDataStore.KEY_SETTINGS_SYNCED_AT] ?: 0L)
    }
}
