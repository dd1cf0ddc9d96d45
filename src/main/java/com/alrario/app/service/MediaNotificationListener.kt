/*
 * Keeps the app's media controller manager in step with the players' media notifications. The
 * connected listener stores itself in a static field, so the companion's rescan can be called from
 * anywhere while a connection exists. Each relevant event rescans every notification now shown for
 * session tokens and hands the whole list to the manager. It then asks the manager to refresh the
 * active controller and sync now-playing, in that order.
 */
package com.alrario.app.service

import android.app.Notification
import android.media.session.MediaSession
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import com.alrario.app.AlraRioApp

/**
 * The notification access the user grants: it lets the app list other apps' media sessions, and
 * the players' media notifications carry their session tokens.
 */
class MediaNotificationListener : NotificationListenerService() {

    override fun onListenerConnected() {
        super.onListenerConnected()
        // Set before the rescan, which returns early while no instance is stored.
        instance = this
        rescanActiveMusicNotifications()
        refreshMedia()
    }

    override fun onListenerDisconnected() {
        // Cleared only if the field still points here, so the instance of a newer connection is
        // not wiped.
        if (instance === this) instance = null
        super.onListenerDisconnected()
    }

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        // Notifications without a media session token don't trigger a rescan.
        if (sbn?.let(::sessionToken) == null) return
        rescanActiveMusicNotifications()
        refreshMedia()
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification?) {
        if (sbn?.let(::sessionToken) == null) return
        rescanActiveMusicNotifications()
        refreshMedia()
    }

    /**
     * Runs after the rescan in every caller, so the manager already holds the new token list when
     * it refreshes.
     */
    private fun refreshMedia() {
        val manager = (application as AlraRioApp).mediaControllerManager
        manager.refreshActiveController()
        manager.syncEffectiveNowPlaying()
    }

    companion object {
        @Volatile
        private var instance: MediaNotificationListener? = null

        @Suppress("DEPRECATION")
        private fun sessionToken(sbn: StatusBarNotification): MediaSession.Token? =
            sbn.notification.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION)

        /** Hands the session tokens of the media notifications now shown to the controller manager. */
        fun rescanActiveMusicNotifications() {
            // Returns quietly when no listener is connected.
            val listener = instance ?: return
            val tokens = try {
                // orEmpty turns a null listing into an empty token list, and that empty list is
                // still handed to the manager.
                listener.activeNotifications.orEmpty().mapNotNull(::sessionToken)
            } catch (_: SecurityException) {
                // The scan is abandoned without touching the manager.
                return
            }
            (listener.application as AlraRioApp).mediaControllerManager.setNotificationSessions(tokens)
        }
    }
}
