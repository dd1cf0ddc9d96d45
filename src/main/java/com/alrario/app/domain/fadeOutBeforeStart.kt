/*
 * Fades out and pauses current media before a story starts, returning the manager's Long result.
 */
package com.alrario.app.domain

internal suspend fun StoryOrchestrator.fadeOutBeforeStart(fadeSeconds: Float): Long =
    mediaControllerManager.fadeOutAndPause(fadeSeconds)
