/*
 * Holds process-wide state flows for the monitor notification: whether a story is being prepared
 * and the manual-story action, both written by StoryOrchestrator.publishUiState.
 */
package com.alrario.app.domain

import kotlinx.coroutines.flow.MutableStateFlow

/** What the monitor notification shows besides the track: the preparing flag and the manual action. */
object MonitorNotificationState {
    /** Whether the manual-story action is offered, and a status line that replaces the source label. */
    data class ManualStoryUi(val showManualAction: Boolean = false, val statusHint: String? = null)

    val preparingStory = MutableStateFlow(false)
    val manualStoryUi = MutableStateFlow(ManualStoryUi())
}
