/*
 * Exposes a Preferences flow as a flow of purge versions by collecting the source through
 * OfflineCachePurgeVersionCollector, so nothing is read until collected.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class OfflineCachePurgeVersionFlow(private val source: Flow<Preferences>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        source.collect(OfflineCachePurgeVersionCollector(collector))
    }
}
