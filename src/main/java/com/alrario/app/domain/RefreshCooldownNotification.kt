package com.alrario.app.domain

import com.alrario.app.service.MediaMonitorService
import kotlinx.coroutines.delay

/**
 * Re-syncs the manual-story notification gate shortly after the cooldown has expired and
 * refreshes the persistent notification.
 */
internal suspend fun StoryOrchestrator.refreshCooldownNotification(delayMs: Long) {
    // The extra 100 ms ensures the cooldown has fully expired when the gate is re-checked.
    delay(delayMs + 100L)
    // A running job or any fetch, prepare or play state counts as active generation.
    val generationActive = generationInFlight ||
        activeStoryJob?.isActive == true ||
        _state.value == OrchestratorState.FETCHING_STORY ||
        _state.value == OrchestratorState.PREPARING_PLAYBACK ||
        _state.value == OrchestratorState.PLAYING_STORY
    refreshManualStoryNotificationGate(generationInFlight = generationActive)
    MediaMonitorService.refreshNotification(context)
}
