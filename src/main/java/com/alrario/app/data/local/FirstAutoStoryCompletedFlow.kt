/*
 * Exposes whether the first auto story was completed, read from each preferences snapshot.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FirstAutoStoryCompletedFlow(private val flow: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // An unset key counts as false, so the flag stays false until it is stored.
        flow.collect { prefs ->
            collector.emit(prefs[SettingsDataStore.KEY_FIRST_AUTO_STORY_COMPLETED] ?: false)
        }
    }
}
