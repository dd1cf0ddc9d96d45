/*
 * Turns each Preferences snapshot into the stored offline pack session id and forwards it to the
 * wrapped collector, emitting 0L when the key is absent.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class OfflinePackSessionIdCollector(private val collector: FlowCollector<Long>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val prefs = value
        collector.emit(prefs[SettingsDataStore.KEY_OFFLINE_PACK_SESSION_ID] ?: 0L)
    }
}
