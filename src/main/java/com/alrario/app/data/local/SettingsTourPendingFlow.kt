/*
 * Wraps a Preferences flow so that collecting it yields the tour pending flag, with each source
 * emission mapped through SettingsTourPendingCollector.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SettingsTourPendingFlow(private val source: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(SettingsTourPendingCollector(collector))
    }
}
