package com.alrario.app.domain

import com.alrario.app.service.MediaNotificationListener

/**
 * Rescans music notifications, refreshes the active controller, then purges stale tracks, in that
 * order.
 */
internal fun rescanAndRefreshMedia(lifecycle: MonitorLifecycle) {
    MediaNotificationListener.rescanActiveMusicNotifications()
    lifecycle.mediaControllerManager.refreshActiveController()
    lifecycle.mediaControllerManager.purgeStaleTracks()
}
