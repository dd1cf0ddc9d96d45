/*
 * Reads KEY_TRACKS_SINCE_LAST_STORY from each Preferences snapshot and forwards the count
 * downstream.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class TracksSinceLastStoryCollector(private val collector: FlowCollector<Int>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An unset key is emitted as 0.
        collector.emit(value[SettingsDataStore.KEY_TRACKS_SINCE_LAST_STORY] ?: 0)
    }
}
