/*
 * Wraps a Preferences flow so that collecting it yields pack phase id strings, with each source
 * emission mapped by OfflinePackPhaseCollector.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class OfflinePackPhaseFlow(private val source: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(OfflinePackPhaseCollector(collector))
    }
}
