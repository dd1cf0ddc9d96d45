/*
 * Exposes the offline audio cache setting as a Boolean flow over preferences snapshots.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class OfflineAudioCacheEnabledFlow(private val flow: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Off by default: an unset key emits false.
        flow.collect { prefs ->
            collector.emit(prefs[SettingsDataStore.KEY_OFFLINE_AUDIO_CACHE_ENABLED] ?: false)
        }
    }
}
