/*
 * Exposes the every-N-tracks count as an Int flow over preferences. Each upstream snapshot gives
 * one emission, so collectors may see the same count again.
 */
package com.alrario.app.data.local

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class EveryNTracksFlow(private val upstream: Flow<Preferences>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        // Cold flow: each collect call re-subscribes to upstream with a new wrapping collector.
        upstream.collect(EveryNTracksCollector(collector))
    }
}
