/*
 * Holds everything one story run needs and, when invoked, hands it unchanged to the orchestrator's
 * startStoryPlayback.
 */
package com.alrario.app.domain

import com.alrario.app.data.model.StoryResponse
import com.alrario.app.data.model.TrackInfo

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.jvm.internal.Ref

internal class StoryPipelineLambda(
    private val response: StoryResponse,
    private val orchestrator: StoryOrchestrator,
    private val track: Ref.ObjectRef<TrackInfo?>,
    private val session: Int,
    private val musicPausedForStory: AtomicBoolean,
    private val manual: Boolean,
    private val fadeSeconds: Float,
    private val ttsSpeed: Float,
    private val requestedTrack: TrackInfo,
) {
    suspend operator fun invoke() {
        // track.element is read at call time, so a track set on the shared reference after
        // construction wins; if the reference is still null, requestedTrack is used instead.
        orchestrator.startStoryPlayback(
            track = track.element ?: requestedTrack,
            session = session,
            musicPausedForStory = musicPausedForStory,
            manual = manual,
            fadeSeconds = fadeSeconds,
            ttsSpeed = ttsSpeed,
            requestedTrack = requestedTrack,
            response = response,
        )
    }
}
