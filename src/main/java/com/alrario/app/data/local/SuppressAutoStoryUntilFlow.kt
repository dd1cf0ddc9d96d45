/*
 * Maps each upstream preferences snapshot to the suppress-until value, emitting exactly one Long
 * per snapshot.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SuppressAutoStoryUntilFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        // An absent key yields 0L, so collectors see zero until a value is stored.
        upstream.collect { prefs ->
            collector.emit(prefs[SettingsDataStore.KEY_SUPPRESS_AUTO_STORY_UNTIL] ?: 0L)
        }
    }
}
