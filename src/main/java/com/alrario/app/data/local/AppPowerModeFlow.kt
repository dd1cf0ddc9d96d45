/*
 * Adapts a preferences flow into a power-mode flow: each collect call subscribes upstream through
 * a fresh AppPowerModeCollector, so no state is shared between subscribers.
 */
package com.alrario.app.data.local

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences
import com.alrario.app.domain.AppPowerMode

class AppPowerModeFlow(private val upstream: Flow<Preferences>) : Flow<AppPowerMode> {
    override suspend fun collect(collector: FlowCollector<AppPowerMode>) {
        upstream.collect(AppPowerModeCollector(collector))
    }
}
