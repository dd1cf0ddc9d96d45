/*
 * Turns a power-mode flow into an is-off stream; chaining it after AppPowerModeFlow takes
 * preferences straight to a Boolean.
 */
package com.alrario.app.data.local

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import com.alrario.app.domain.AppPowerMode

class PowerOffFlow(private val upstream: Flow<AppPowerMode>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(PowerOffCollector(collector))
    }
}
