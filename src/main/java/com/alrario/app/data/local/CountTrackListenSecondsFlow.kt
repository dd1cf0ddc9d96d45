/*
 * Wraps the upstream preferences flow so each collector receives clamped listen seconds; nothing
 * runs until collect is called.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class CountTrackListenSecondsFlow(private val upstream: Flow<Preferences>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(CountTrackListenSecondsCollector(collector))
    }
}
