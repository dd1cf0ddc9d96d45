/*
 * Collects a Boolean flow and writes the matching mode into the orchestrator before republishing
 * UI state.
 */
package com.alrario.app.domain

import kotlinx.coroutines.flow.FlowCollector

internal class ModeCollector(
    private val orchestrator: StoryOrchestrator,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        orchestrator._mode.value = if (value) OrchestratorMode.MANUAL else OrchestratorMode.AUTO
        orchestrator.publishUiState()
    }
}
