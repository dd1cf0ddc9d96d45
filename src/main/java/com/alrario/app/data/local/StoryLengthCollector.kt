/*
 * Turns each Preferences snapshot into a StoryLength through fromId and emits it, one value per
 * upstream snapshot.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.Preferences
import com.alrario.app.domain.StoryLength
import kotlinx.coroutines.flow.FlowCollector

class StoryLengthCollector(private val collector: FlowCollector<StoryLength>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An unset key gives fromId a null id.
        val length = StoryLength.fromId(value[SettingsDataStore.KEY_STORY_LENGTH])
        collector.emit(length)
    }
}
