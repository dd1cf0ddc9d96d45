/*
 * Exposes the chosen artists as a String-set flow over preferences. Each collect starts a separate
 * upstream collection through a new SpecificArtistsCollector.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Flow implementation for Flow.map
class SpecificArtistsFlow(private val flow: Flow<Preferences>) : Flow<Set<String>> {
    /**
     * Every upstream snapshot yields an emission, so unchanged artist sets repeat downstream.
     */
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        flow.collect(SpecificArtistsCollector(collector))
    }
}
