/*
 * Exposes KEY_TRACKS_SINCE_LAST_STORY as a Flow<Int>, re-collecting upstream through a fresh
 * TracksSinceLastStoryCollector on every collect.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TracksSinceLastStoryFlow(private val upstream: Flow<Preferences>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(TracksSinceLastStoryCollector(collector))
    }
}
