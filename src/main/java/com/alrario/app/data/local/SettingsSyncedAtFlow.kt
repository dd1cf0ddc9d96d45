/*
 * Exposes the settings sync time as a Long flow over preferences. The mapping, including the value
 * for never-synced settings, lives in SettingsSyncedAtCollector.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Flow implementation for Flow.map
class SettingsSyncedAtFlow(private val flow: Flow<Preferences>) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        // Each collect re-subscribes upstream and maps every preferences snapshot in order.
        flow.collect(SettingsSyncedAtCollector(collector))
    }
}
