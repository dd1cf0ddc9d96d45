/*
 * Exposes the trigger mode as a TriggerMode flow over preferences. The stored form is a name
 * string, converted for each snapshot in TriggerModeCollector.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.Preferences
import com.alrario.app.domain.TriggerMode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Flow implementation for Flow.map
class TriggerModeFlow(private val flow: Flow<Preferences>) : Flow<TriggerMode> {
    /**
     * Emits one TriggerMode per upstream snapshot, even when this key is unchanged.
     */
    override suspend fun collect(collector: FlowCollector<TriggerMode>) {
        flow.collect(TriggerModeCollector(collector))
    }
}
