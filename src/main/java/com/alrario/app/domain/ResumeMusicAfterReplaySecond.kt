package com.alrario.app.domain

/**
 * Identical to resumeMusicAfterReplayFirst; both delegate straight to resumeMusicAfterStory.
 */
internal suspend fun StoryOrchestrator.resumeMusicAfterReplaySecond(fadeSeconds: Float) =
    resumeMusicAfterStory(fadeSeconds)
