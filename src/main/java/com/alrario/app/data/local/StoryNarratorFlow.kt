/*
 * Adapts a Preferences flow into a StoryNarrator flow by wrapping the downstream collector in
 * StoryNarratorCollector on each collect.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.Preferences
import com.alrario.app.domain.StoryNarrator
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class StoryNarratorFlow(private val upstream: Flow<Preferences>) : Flow<StoryNarrator> {
    override suspend fun collect(collector: FlowCollector<StoryNarrator>) {
        upstream.collect(StoryNarratorCollector(collector))
    }
}
