/*
 * Undoes an interrupted story's effects: for automatic triggers it rolls back and saves the track
 * counter, resumes ducked music, then flushes the pending automatic track.
 */
package com.alrario.app.domain

import kotlinx.coroutines.flow.first

internal suspend fun StoryOrchestrator.stopStoryAfterSession(
    wasManual: Boolean,
    musicWasDucked: Boolean,
) {
    if (!wasManual) {
        val everyNTracks = settingsDataStore.everyNTracks.first()
        triggerEngine.rollbackFailedStoryTrigger(everyNTracks)
        settingsDataStore.setTracksSinceLastStory(triggerEngine.currentTracksSinceLastStory())
        refreshTracksUntilNext()
    }
    if (musicWasDucked) {
        val fadeSeconds = settingsDataStore.musicFadeSeconds.first()
        // A fade of zero or less resumes music immediately.
        if (fadeSeconds > 0f) {
            mediaControllerManager.resumeMusicWithFade(fadeSeconds)
        } else {
            mediaControllerManager.resumeMusic()
        }
    }
    if (!wasManual) {
        flushPendingAutoTrackAfterSession("stopped by user")
    }
}
