/*
 * Extracts the manual-mode flag from each preferences snapshot and sends out one Boolean for every
 * snapshot received.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ManualModeCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Manual mode reads as off until the key has been written.
        collector.emit(value[SettingsDataStore.KEY_MANUAL_MODE] ?: false)
    }
}
