/*
 * Watches story playback states and acts only on an ERROR with no audio retry left that arrives
 * while a story is preparing or playing. In that case it releases the story session with a
 * localized failure message and then asks the orchestrator to recover media detection. ERRORs in
 * any other state are ignored.
 */
package com.alrario.app.domain

import com.alrario.app.R

import kotlinx.coroutines.flow.FlowCollector

internal class PlaybackErrorCollector(
    private val orchestrator: StoryOrchestrator,
) : FlowCollector<StoryPlaybackState> {
    override suspend fun emit(playbackState: StoryPlaybackState) {
        // A first failure of story audio is left to the retry in playStoryAudio.
        if (playbackState == StoryPlaybackState.ERROR && !orchestrator.audioRetryLeft) {
            if (orchestrator._state.value == OrchestratorState.PREPARING_PLAYBACK
                || orchestrator._state.value == OrchestratorState.PLAYING_STORY
            ) {
                // A manual story is treated as having ducked music; a non-manual one as having
                // issued a media request.
                orchestrator.releaseStorySessionAfterFailure(
                    musicWasDucked = orchestrator.manualStoryInFlight,
                    mediaRequestWasIssued = !orchestrator.manualStoryInFlight,
                    errorMessage = orchestrator.context.getString(R.string.error_story_playback_failed),
                )
                orchestrator.recoverMediaDetectionAfterStoryFailure()
            }
        }
    }
}
