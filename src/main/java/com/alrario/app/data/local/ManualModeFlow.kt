/*
 * Wraps a preferences flow as the manual-mode Boolean flow. Collection is cold, and each collect
 * runs its own upstream collection through a new ManualModeCollector.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Flow implementation for Flow.map
class ManualModeFlow(private val flow: Flow<Preferences>) : Flow<Boolean> {
    /**
     * Emits per upstream snapshot, so collectors see repeated values when other settings change.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(ManualModeCollector(collector))
    }
}
