/*
 * Ignores the emitted trigger mode itself; each emission just refreshes tracks-until-next and
 * republishes UI state.
 */
package com.alrario.app.domain

import kotlinx.coroutines.flow.FlowCollector

internal class TriggerCollector(
    private val orchestrator: StoryOrchestrator,
) : FlowCollector<TriggerMode> {
    override suspend fun emit(mode: TriggerMode) {
        orchestrator.refreshTracksUntilNext()
        orchestrator.publishUiState()
    }
}
