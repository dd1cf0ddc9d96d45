/*
 * Turns each preferences snapshot into a TriggerMode by name. What happens to an unknown or
 * malformed stored name is decided by TriggerMode.fromName, not by this collector.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.Preferences
import com.alrario.app.domain.TriggerMode
import kotlinx.coroutines.flow.FlowCollector

class TriggerModeCollector(private val collector: FlowCollector<TriggerMode>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
                    // An absent key is treated as EVERY_N_TRACKS before TriggerMode.fromName
                    // converts it.
                    val modeStr = value[SettingsDataStore.KEY_TRIGGER_MODE] ?: "EVERY_N_TRACKS"
            collector.emit(TriggerMode.fromName(modeStr))
    }
}
