/*
 * Forwards the fade length computed by musicFadeSecondsStored for each preferences snapshot, so
 * its defaults and 0.35–3.0 clamping apply.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class MusicFadeSecondsCollector(
    private val downstream: FlowCollector<Float>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value.musicFadeSecondsStored())
    }
}
