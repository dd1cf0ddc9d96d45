/*
 * Starts a story's audio through the story player and wires three callbacks that drive
 * orchestrator state. When speech begins, the first callback restores the stream volume, records
 * the start time, shows the transcript preview and moves the state to PLAYING_STORY. On
 * completion, music is resumed if it was flagged as waiting, and story completion runs in a new
 * coroutine. On a player error, cached audio is evicted and playback restarts once with
 * playbackRetry set, and a second failure goes to the audio-failure handler.
 */
package com.alrario.app.domain

import com.alrario.app.data.model.StoryResponse
import com.alrario.app.data.model.TrackInfo
import com.alrario.app.util.StoryLog

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.launch

internal suspend fun StoryOrchestrator.playStoryAudio(
    response: StoryResponse,
    audioUrl: String,
    ttsSpeed: Float,
    session: Int,
    fadeMs: Long,
    resolveMs: Long,
    track: TrackInfo,
    fadeSeconds: Float,
    requestedTrack: TrackInfo,
    playbackRetry: Boolean,
    musicPausedForStory: AtomicBoolean,
    manual: Boolean,
) {
    // audioRetryLeft is true only on the first attempt, and the retried call clears it.
    audioRetryLeft = !playbackRetry
    storyPlayer.playStory(
        response = response,
        audioUrl = audioUrl,
        ttsSpeed = ttsSpeed,
        true,
        onPlaybackStarted = {
            // Restore the stream volume only once story audio is actually playing.
            mediaControllerManager.restoreStreamVolumeForStoryPlayback()
            // Record when the story actually starts speaking.
            lastStoryStartedAtMs = System.currentTimeMillis()
            // Animate the preview only when a TTS transcript is available.
            val useSyncPreview = response.ttsTranscript != null
            startGenerationPreview(
                normalizeUserFacingTranscript(response.ttsTranscript ?: response.script),
                session,
                animate = useSyncPreview,
            )
            _state.value = OrchestratorState.PLAYING_STORY
            publishUiState()
            StoryLog.i(
                "TIMING firstSpeech fadeMs=$fadeMs resolveMs=$resolveMs " +
                    "streamVol=${mediaControllerManager.currentStreamMusicVolume()} " +
                    "${track.artist} — ${track.title}",
            )
        },
        onStoryComplete = {
            if (musicAwaitingResume) {
                // Music resumption is launched on its own, so its fade runs alongside completion
                // handling rather than before it.
                scope.launch { resumeMusicAfterStory(fadeSeconds) }
            }
            cancelGenerationPreview()
            _errorMessage.value = null
            scope.launch {
                completeStoryPlayback(response, session, requestedTrack)
            }
        },
        onError = {
            cancelGenerationPreview()
            scope.launch {
                // The retry passes playbackRetry = true, so a second error skips this branch and
                // the retry cannot repeat.
                if (!playbackRetry) {
                    // Evict the cached audio and retry playback once.
                    storyRepository.evictLocalAudio(track.displayKey)
                    storyRepository.evictEphemeralPlayback(response.audioUrl)
                    StoryLog.w("Retrying story audio after ExoPlayer error")
                    startStoryPlayback(
                        track,
                        session,
                        musicPausedForStory,
                        manual,
                        fadeSeconds,
                        ttsSpeed,
                        requestedTrack,
                        response,
                        playbackRetry = true,
                    )
                    // Returning here keeps the failure handler from also running for the error
                    // that triggered the retry.
                    return@launch
                }
                // Playback was already retried; the story is not refetched.
                StoryLog.w("Server audio playback failed after URL retries — not refetching story")
                handleAudioPlaybackFailed(manual, fadeSeconds)
            }
        },
    )
}
