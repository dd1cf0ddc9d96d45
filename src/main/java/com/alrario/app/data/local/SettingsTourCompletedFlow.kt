/*
 * Exposes the tour-completed flag as a cold Boolean flow by delegating collection upstream through
 * a fresh SettingsTourCompletedCollector each time.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SettingsTourCompletedFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(SettingsTourCompletedCollector(collector))
    }
}
