/*
 * Runs when a story's audio finishes. It always records completion first. If the session is still
 * current, it sets or clears pending feedback, returns the orchestrator to LISTENING and refreshes
 * the UI. Either way it ends by flushing any pending auto track.
 */
package com.alrario.app.domain

import com.alrario.app.data.model.StoryResponse
import com.alrario.app.data.model.TrackInfo

import kotlinx.coroutines.flow.first

internal class StoryPlaybackCompletion(
    private val orchestrator: StoryOrchestrator,
    private val response: StoryResponse,
    private val session: Int,
    private val requestedTrack: TrackInfo,
) {
    suspend operator fun invoke() {
        orchestrator.storyRepository.recordStoryPlaybackComplete(response)
        // A stale session skips the feedback and state changes, but its completion is still
        // recorded.
        if (!orchestrator.isSessionCurrent(session)) {
            orchestrator.flushPendingAutoTrackAfterSession("playback finished stale session")
            return
        }
        val trackKey = requestedTrack.displayKey
        val alreadyVoted = orchestrator.storyRepository.hasVoteForStory(trackKey, response.script)
        // Feedback is offered only if no vote exists yet for this track key and script; otherwise
        // any pending feedback is cleared.
        orchestrator._pendingFeedback.value = if (alreadyVoted) {
            null
        } else {
            // Takes only the first value of the narrator setting.
            val narrator = orchestrator.settingsDataStore.storyNarrator.first()
            PendingStoryFeedback(
                artist = response.artist,
                title = response.title,
                script = response.script,
                requestedTrackKey = trackKey,
                voicedText = StoryShareText.resolveVoicedText(response),
                narratorPreference = narrator.id,
                seedFact = response.seedFact,
                audioFile = response.audioFile,
                voiceId = response.voiceId,
                ttsSpeed = response.ttsSpeed,
                ttsEmotion = response.ttsEmotion,
            )
        }
        orchestrator._state.value = OrchestratorState.LISTENING
        orchestrator.refreshTracksUntilNext()
        orchestrator.publishUiState()
        orchestrator.flushPendingAutoTrackAfterSession("playback finished")
    }
}
