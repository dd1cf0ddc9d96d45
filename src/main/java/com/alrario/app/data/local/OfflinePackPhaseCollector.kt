/*
 * Turns each Preferences snapshot into the stored offline pack phase id string and forwards it
 * downstream, falling back to the IDLE phase's id when the key is unset.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.Preferences
import com.alrario.app.domain.OfflinePackPhase
import kotlinx.coroutines.flow.FlowCollector

class OfflinePackPhaseCollector(private val collector: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val prefs = value
        collector.emit(prefs[SettingsDataStore.KEY_OFFLINE_PACK_PHASE] ?: OfflinePackPhase.IDLE.id)
    }
}
