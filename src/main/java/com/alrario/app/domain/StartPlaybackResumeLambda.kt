/*
 * Invoking it resumes orchestrator music with the fade seconds it was built with.
 */
package com.alrario.app.domain

internal class StartPlaybackResumeLambda(
    private val orchestrator: StoryOrchestrator,
    private val fadeSeconds: Float,
) {
    suspend operator fun invoke() {
        orchestrator.resumeMusicAfterStory(fadeSeconds)
    }
}
