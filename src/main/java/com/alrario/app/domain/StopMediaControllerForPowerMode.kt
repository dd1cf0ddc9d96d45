package com.alrario.app.domain

/**
 * Stops the media controller manager held by the given lifecycle.
 */
internal fun stopMediaControllerForPowerMode(lifecycle: MonitorLifecycle) {
    lifecycle.mediaControllerManager.stop()
}
