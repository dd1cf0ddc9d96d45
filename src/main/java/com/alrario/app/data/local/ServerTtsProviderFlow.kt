/*
 * Wraps a Preferences flow so that collecting it yields ServerTtsProvider values, converting each
 * upstream snapshot with ServerTtsProviderCollector. Collection lasts as long as the source's
 * does.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.Preferences
import com.alrario.app.domain.ServerTtsProvider
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ServerTtsProviderFlow(private val source: Flow<Preferences>) : Flow<ServerTtsProvider> {
    override suspend fun collect(collector: FlowCollector<ServerTtsProvider>) {
        source.collect(ServerTtsProviderCollector(collector))
    }
}
