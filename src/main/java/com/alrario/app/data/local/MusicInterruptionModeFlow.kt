/*
 * Exposes the music interruption setting as a flow: collecting it subscribes to the preferences
 * flow through a new MusicInterruptionModeCollector for each collector.
 */
package com.alrario.app.data.local

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences
import com.alrario.app.domain.MusicInterruptionMode

class MusicInterruptionModeFlow(private val upstream: Flow<Preferences>) : Flow<MusicInterruptionMode> {
    override suspend fun collect(collector: FlowCollector<MusicInterruptionMode>) {
        upstream.collect(MusicInterruptionModeCollector(collector))
    }
}
