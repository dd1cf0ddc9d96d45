/*
 * Forwards the count-listen enabled flag from each preferences snapshot, treating an absent key as
 * true so counting stays on by default.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class CountTrackListenEnabledCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[SettingsDataStore.KEY_COUNT_TRACK_LISTEN_ENABLED] ?: true)
    }
}
