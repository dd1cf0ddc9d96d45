package com.alrario.app.domain

/**
 * Calls stopStory on the lifecycle's story orchestrator and does nothing else.
 */
internal fun stopStoryForPowerMode(lifecycle: MonitorLifecycle) {
    lifecycle.storyOrchestrator.stopStory()
}
