/*
 * Turns each preferences snapshot into an effective seconds value and emits it to the wrapped
 * downstream collector.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class CountTrackListenEffectiveSecondsCollector(
    private val downstream: FlowCollector<Int>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Only a stored false yields 0; an absent flag takes the seconds branch, where a missing
        // value gives 10, 400 becomes 300 and 2 becomes 5.
        val e =
            if (value[SettingsDataStore.KEY_COUNT_TRACK_LISTEN_ENABLED] == false) {
                0
            } else {
                (value[SettingsDataStore.KEY_COUNT_TRACK_LISTEN_SECONDS] ?: 10).coerceIn(5, 300)
            }
        downstream.emit(e)
    }
}
