// Stand-in for androidx.core.app.NotificationCompat (AndroidX AAR): the builder members the app calls,
// handed on to android.app.Notification.Builder.
package androidx.core.app

import android.app.Notification
import android.app.PendingIntent
import android.content.Context

object NotificationCompat {
    const val FOREGROUND_SERVICE_IMMEDIATE = Notification.FOREGROUND_SERVICE_IMMEDIATE

    class Builder(context: Context, channelId: String) {
        private val builder = Notification.Builder(context, channelId)

        fun setContentTitle(title: CharSequence?) = apply { builder.setContentTitle(title) }
        fun setContentText(text: CharSequence?) = apply { builder.setContentText(text) }
        fun setSmallIcon(icon: Int) = apply { builder.setSmallIcon(icon) }
        fun setContentIntent(intent: PendingIntent?) = apply { builder.setContentIntent(intent) }
        fun setOngoing(ongoing: Boolean) = apply { builder.setOngoing(ongoing) }
        fun setOnlyAlertOnce(onlyAlertOnce: Boolean) = apply { builder.setOnlyAlertOnce(onlyAlertOnce) }
        /**
         * Calls the platform method directly, which exists only from API 31; AndroidX skips it on
         * older releases.
         */
        fun setForegroundServiceBehavior(behavior: Int) = apply { builder.setForegroundServiceBehavior(behavior) }

        @Suppress("DEPRECATION")
        fun addAction(icon: Int, title: CharSequence?, intent: PendingIntent?) =
            apply { builder.addAction(icon, title, intent) }

        fun build(): Notification = builder.build()
    }
}
