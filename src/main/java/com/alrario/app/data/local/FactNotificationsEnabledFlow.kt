/*
 * Exposes the fact-notifications setting as a Boolean flow, reading it afresh from each
 * preferences snapshot.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FactNotificationsEnabledFlow(private val flow: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Defaults to true when the key has never been written.
        flow.collect { prefs ->
            collector.emit(prefs[SettingsDataStore.KEY_FACT_NOTIFICATIONS_ENABLED] ?: true)
        }
    }
}
