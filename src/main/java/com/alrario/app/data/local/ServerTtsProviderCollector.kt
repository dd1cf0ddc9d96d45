/*
 * For each Preferences snapshot, forwards the ServerTtsProvider that ServerTtsProvider.fromId
 * resolves from the stored id. A missing key passes null to fromId, which decides the result.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.Preferences
import com.alrario.app.domain.ServerTtsProvider
import kotlinx.coroutines.flow.FlowCollector

class ServerTtsProviderCollector(private val collector: FlowCollector<ServerTtsProvider>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val prefs = value
        collector.emit(ServerTtsProvider.fromId(prefs[SettingsDataStore.KEY_SERVER_TTS_PROVIDER]))
    }
}
