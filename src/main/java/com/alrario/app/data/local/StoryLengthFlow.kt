/*
 * Adapts a Preferences flow into a StoryLength flow by wrapping the downstream collector in
 * StoryLengthCollector on each collect.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.Preferences
import com.alrario.app.domain.StoryLength
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class StoryLengthFlow(private val upstream: Flow<Preferences>) : Flow<StoryLength> {
    override suspend fun collect(collector: FlowCollector<StoryLength>) {
        upstream.collect(StoryLengthCollector(collector))
    }
}
