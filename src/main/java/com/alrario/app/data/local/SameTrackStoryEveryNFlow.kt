/*
 * Exposes KEY_SAME_TRACK_STORY_EVERY_N as a Flow<Int>, re-collecting upstream through a fresh
 * SameTrackStoryEveryNCollector on every collect.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SameTrackStoryEveryNFlow(private val upstream: Flow<Preferences>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(SameTrackStoryEveryNCollector(collector))
    }
}
