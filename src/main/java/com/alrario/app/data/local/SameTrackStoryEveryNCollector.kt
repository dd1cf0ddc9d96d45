/*
 * Reads KEY_SAME_TRACK_STORY_EVERY_N from each Preferences snapshot and forwards the Int
 * downstream.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SameTrackStoryEveryNCollector(private val collector: FlowCollector<Int>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An unset key is emitted as 3.
        collector.emit(value[SettingsDataStore.KEY_SAME_TRACK_STORY_EVERY_N] ?: 3)
    }
}
