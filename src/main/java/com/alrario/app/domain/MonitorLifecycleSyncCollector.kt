/*
 * Collects playback-and-power-mode tuples and resyncs the monitor in response to each one.
 */
package com.alrario.app.domain

import kotlinx.coroutines.flow.FlowCollector

internal class MonitorLifecycleSyncCollector(
    private val lifecycle: MonitorLifecycle,
) : FlowCollector<Pair<Triple<Boolean, String, OrchestratorState>, AppPowerMode>> {
    override suspend fun emit(
        value: Pair<Triple<Boolean, String, OrchestratorState>, AppPowerMode>,
    ) {
        // The value itself is unused; only its arrival matters.
        lifecycle.syncMonitorWithMedia()
    }
}
