/*
 * Adapts the upstream preferences flow into a Boolean flow by wrapping each collector in
 * CountTrackListenEnabledCollector at collection time.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class CountTrackListenEnabledFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(CountTrackListenEnabledCollector(collector))
    }
}
