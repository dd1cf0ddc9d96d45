/*
 * Cold Flow: each collect subscribes upstream once and wraps the caller's collector, so every
 * preferences snapshot arrives as effective seconds.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class CountTrackListenEffectiveSecondsFlow(private val upstream: Flow<Preferences>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(CountTrackListenEffectiveSecondsCollector(collector))
    }
}
