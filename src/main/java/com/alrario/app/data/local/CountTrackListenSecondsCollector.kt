/*
 * Emits the stored listen seconds from each snapshot, defaulting to 10 when absent and clamping
 * into 5..300, without looking at the enabled flag.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class CountTrackListenSecondsCollector(
    private val downstream: FlowCollector<Int>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val s = (value[SettingsDataStore.KEY_COUNT_TRACK_LISTEN_SECONDS] ?: 10).coerceIn(5, 300)
        downstream.emit(s)
    }
}
