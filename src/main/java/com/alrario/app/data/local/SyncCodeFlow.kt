/*
 * Presents the sync code as a String flow derived from a preferences flow. Emissions repeat
 * whenever any setting changes, not only the code.
 */
package com.alrario.app.data.local

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class SyncCodeFlow(
    private val upstream: Flow<Preferences>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Cold flow: each collect call subscribes to upstream again, wrapping the given collector
        // anew.
        upstream.collect(SyncCodeCollector(collector))
    }
}
