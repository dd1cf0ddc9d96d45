/*
 * Exposes the chosen genres as a String-set flow over preferences. Each collect runs its own
 * upstream collection through a new SpecificGenresCollector.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Flow implementation for Flow.map
class SpecificGenresFlow(private val flow: Flow<Preferences>) : Flow<Set<String>> {
    /**
     * Every upstream snapshot yields an emission, so unchanged genre sets repeat downstream.
     */
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        flow.collect(SpecificGenresCollector(collector))
    }
}
