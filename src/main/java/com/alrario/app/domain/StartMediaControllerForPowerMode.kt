package com.alrario.app.domain

import com.alrario.app.service.MediaNotificationListener

/**
 * Starts the media controller manager, then rescans notifications, refreshes the active controller
 * and syncs now-playing state.
 */
internal fun startMediaControllerForPowerMode(lifecycle: MonitorLifecycle) {
    lifecycle.mediaControllerManager.start()
    MediaNotificationListener.rescanActiveMusicNotifications()
    lifecycle.mediaControllerManager.refreshActiveController()
    lifecycle.mediaControllerManager.syncEffectiveNowPlaying()
}
