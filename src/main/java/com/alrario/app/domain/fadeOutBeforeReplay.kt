/*
 * Fades out and pauses current media before a replay, returning the manager's Long result.
 */
package com.alrario.app.domain

internal suspend fun StoryOrchestrator.fadeOutBeforeReplay(fadeSeconds: Float): Long =
    mediaControllerManager.fadeOutAndPause(fadeSeconds)
