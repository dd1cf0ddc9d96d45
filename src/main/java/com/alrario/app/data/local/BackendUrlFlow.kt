/*
 * Exposes the normalized backend URL as a flow over preferences. The per-snapshot mapping lives in
 * BackendUrlCollector, so changes to the default or to normalization belong there.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Flow implementation for Flow.map
class BackendUrlFlow(private val flow: Flow<Preferences>) : Flow<String> {
    /**
     * Each collect starts a new upstream collection and emits one URL per preferences snapshot.
     */
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(BackendUrlCollector(collector))
    }
}
