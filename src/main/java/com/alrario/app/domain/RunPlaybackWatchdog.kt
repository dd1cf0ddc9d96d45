/*
 * Stops a story session whose audio has not started three minutes after the watchdog begins, then
 * resumes any awaited music and releases the session with a server audio error.
 */
package com.alrario.app.domain

import com.alrario.app.R
import com.alrario.app.util.StoryLog
import kotlinx.coroutines.delay

internal suspend fun StoryOrchestrator.runPlaybackWatchdog(session: Int, fadeSeconds: Float) {
    delay(180_000L)
    // A changed session number means a newer story owns playback.
    if (session != playbackSession) return
    if (_state.value != OrchestratorState.PREPARING_PLAYBACK &&
        _state.value != OrchestratorState.PLAYING_STORY
    ) return
    // Playback that has already reached the player counts as started.
    if (_state.value == OrchestratorState.PLAYING_STORY &&
        storyPlayer.state.value == StoryPlaybackState.PLAYING
    ) return

    StoryLog.w("Playback watchdog: story did not start in time (state=${_state.value}, player=${storyPlayer.state.value})")
    storyPlayer.stop()
    if (musicAwaitingResume) {
        resumeMusicAfterStory(fadeSeconds)
    }
    releaseStorySessionAfterFailure(
        musicWasDucked = false,
        mediaRequestWasIssued = true,
        errorMessage = context.getString(R.string.server_audio_error_message),
    )
}
