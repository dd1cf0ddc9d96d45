package com.alrario.app.domain

/**
 * Identical to resumeMusicAfterReplayComplete; both delegate straight to resumeMusicAfterStory.
 */
internal suspend fun StoryOrchestrator.resumeMusicAfterReplayError(fadeSeconds: Float) =
    resumeMusicAfterStory(fadeSeconds)
