/*
 * Turns each Preferences snapshot into a StoryNarrator through fromId and emits it, one value per
 * upstream snapshot.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.Preferences
import com.alrario.app.domain.StoryNarrator
import kotlinx.coroutines.flow.FlowCollector

class StoryNarratorCollector(private val collector: FlowCollector<StoryNarrator>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An unset key gives fromId a null id.
        val narrator = StoryNarrator.fromId(value[SettingsDataStore.KEY_STORY_NARRATOR])
        collector.emit(narrator)
    }
}
