/*
 * Wraps a Preferences flow so that collecting it yields session ids, with every source emission
 * mapped through OfflinePackSessionIdCollector.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class OfflinePackSessionIdFlow(private val source: Flow<Preferences>) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        source.collect(OfflinePackSessionIdCollector(collector))
    }
}
