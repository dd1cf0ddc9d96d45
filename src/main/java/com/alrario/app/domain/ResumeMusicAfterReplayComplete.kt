/*
 * Passes replay completion through to the post-story music resume with the same fade.
 */
package com.alrario.app.domain

internal suspend fun StoryOrchestrator.resumeMusicAfterReplayComplete(fadeSeconds: Float) =
    resumeMusicAfterStory(fadeSeconds)
