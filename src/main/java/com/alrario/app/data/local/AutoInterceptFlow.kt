/*
 * Maps each upstream preferences snapshot to the auto-intercept flag, emitting exactly one Boolean
 * per snapshot.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AutoInterceptFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // An absent key yields true, so auto-intercept reads as on until false is stored.
        upstream.collect { prefs ->
            collector.emit(prefs[SettingsDataStore.KEY_AUTO_INTERCEPT] ?: true)
        }
    }
}
