/*
 * Runs a foreground service that keeps one ongoing notification with id 1001. The notification
 * shows the current track and offers open-app, manual-story and stop actions. On creation the
 * service starts the media controller manager and watches three things: the preparing-story flag,
 * the manual-story UI state and the story orchestrator's state name. Whenever that combination
 * changes, it rebuilds the notification after a short debounce. Taps on stop come back as a
 * foreground-service start carrying the stop action. The companion tracks the live instance so
 * other code can refresh, start or stop the service without binding.
 */
package com.alrario.app.service

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.alrario.app.MainActivity
import com.alrario.app.AlraRioApp
import com.alrario.app.R
import com.alrario.app.data.model.TrackInfo
import com.alrario.app.domain.MonitorNotificationState
import com.alrario.app.receiver.StoryActionReceiver
import com.alrario.app.util.StoryLog
import com.alrario.app.util.streamingSourceLabel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

class MediaMonitorService : Service() {

    /**
     * SupervisorJob keeps a failing child such as a debounced update from cancelling the state
     * collector; the whole scope is cancelled in onDestroy.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Holds only the latest pending rebuild, because each new schedule cancels the one before it.
     */
    private var notifyDebounceJob: Job? = null

    override fun onCreate() {
        super.onCreate()
        // Set first so refreshNotification and start can reach this running service.
        instance = this
        val app = application as AlraRioApp
        app.mediaControllerManager.start()
        serviceScope.launch {
            // Only the orchestrator state's name enters the Triple, so distinctUntilChanged drops
            // emissions where other fields of that state change but the name stays the same.
            combine(
                MonitorNotificationState.preparingStory,
                MonitorNotificationState.manualStoryUi,
                app.storyOrchestrator.state,
            ) { preparing, manualUi, orchState ->
                Triple(preparing, manualUi, orchState.name)
            }.distinctUntilChanged()
                .collect {
                    // The track is read when the emission arrives rather than carried through the
                    // flow, so a change of track alone does not emit here.
                    scheduleNotificationUpdate(app.mediaControllerManager.effectiveNowPlaying.value)
                }
        }
    }

    // Debounces rapid state changes before rebuilding the notification.
    private fun scheduleNotificationUpdate(track: TrackInfo?) {
        // With the 120 ms delay, changes at 0, 50 and 100 ms produce one rebuild at about 220 ms,
        // using the track passed by the last call.
        notifyDebounceJob?.cancel()
        notifyDebounceJob = serviceScope.launch {
            delay(120L)
            updateNotification(track)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        // Accepts either this service's own stop action or a second literal stop action string.
        if (action == ACTION_STOP_FROM_NOTIFICATION || action == "com.alrario.app.ACTION_STOP_MONITOR") {
            try {
                val app = application as AlraRioApp
                // A service launched through startForegroundService must call startForeground
                // promptly, so a notification is posted even though the service may be about to
                // stop; any failure here is ignored so the stop request still runs.
                startForeground(
                    NOTIFICATION_ID,
                    buildNotification(
                        app.mediaControllerManager.effectiveNowPlaying.value,
                    ),
                )
            } catch (_: Exception) {
            }
            serviceScope.launch {
                val app = application as AlraRioApp
                StoryLog.i("Notification action: stop (via FGS)")
                // Suspends until the lifecycle reports whether monitoring really ended; if it did
                // not, the notification is rebuilt to match the new state.
                val stopped = app.monitorLifecycle.handleStopFromNotification()
                if (stopped) {
                    cancelMonitorNotification(this@MediaMonitorService)
                    stopSelf()
                } else {
                    updateNotification(app.mediaControllerManager.effectiveNowPlaying.value)
                }
            }
            // Not sticky, so the system will not recreate the service after a kill just because of
            // a stop request.
            return START_NOT_STICKY
        }

        return try {
            val app = application as AlraRioApp
            startForeground(
                NOTIFICATION_ID,
                buildNotification(
                    track = app.mediaControllerManager.effectiveNowPlaying.value,
                ),
            )
            // Sticky lets the system recreate the service after a kill with a null intent, which
            // falls through to this branch.
            START_STICKY
        } catch (_: SecurityException) {
            // When startForeground is refused with a SecurityException, the service stops itself
            // instead of running without a notification.
            stopSelf()
            START_STICKY
        }
    }

    override fun onDestroy() {
        // The identity check avoids clearing a newer instance that may already be registered.
        if (instance === this) instance = null
        // Cancelling first prevents pending debounced updates from posting the notification again
        // after it is removed below.
        serviceScope.cancel()
        stopForeground(STOP_FOREGROUND_REMOVE)
        cancelMonitorNotification(this)
        super.onDestroy()
    }

    private fun updateNotification(track: TrackInfo?) {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(NOTIFICATION_ID, buildNotification(track))
    }

    private fun buildNotification(
        track: TrackInfo?,
    ): Notification {
        // Request codes 0, 1 and 2 keep the three PendingIntents distinct, and FLAG_UPDATE_CURRENT
        // refreshes their extras on each rebuild.
        val openApp = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra(MainActivity.EXTRA_OPEN_LISTENING, true)
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val requestManualStory = PendingIntent.getBroadcast(
            this,
            1,
            Intent(this, StoryActionReceiver::class.java).apply {
                action = StoryActionReceiver.ACTION_MANUAL_STORY
                `package` = packageName
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val stopMonitor = PendingIntent.getForegroundService(
            this,
            2,
            Intent(this, MediaMonitorService::class.java).apply {
                action = ACTION_STOP_FROM_NOTIFICATION
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val app = applicationContext as? AlraRioApp
        val isPreparingStory = MonitorNotificationState.preparingStory.value
        // A story counts as active while it is being prepared or while the orchestrator reports a
        // session; this hides the manual action and relabels the stop button.
        val storyActive = isPreparingStory || app?.storyOrchestrator?.isStorySessionActive() == true
        val manualUi = MonitorNotificationState.manualStoryUi.value
        // Order of precedence: the preparing text, then any manual status hint, then the streaming
        // source label of a valid track (or the monitoring text when there is no label), then the
        // monitoring text.
        val statusText = when {
            isPreparingStory ->
                getString(R.string.notification_preparing_story)
            manualUi.statusHint != null -> manualUi.statusHint
            track != null && track.isValid ->
                streamingSourceLabel(this, track.packageName)
                    ?: getString(R.string.status_monitoring)
            else -> getString(R.string.status_monitoring)
        }

        return NotificationCompat.Builder(this, "monitor")
            .setContentTitle(
                when {
                    isPreparingStory -> getString(R.string.app_name)
                    // The title reads "artist — title" only for a valid track, and never while a
                    // story is being prepared.
                    track != null && track.isValid -> "${track.artist} — ${track.title}"
                    else -> getString(R.string.app_name)
                },
            )
            .setContentText(statusText)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentIntent(openApp)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .apply {
                // The manual-story button appears only when the UI state asks for it and no story
                // is active, while the stop button is always added.
                if (manualUi.showManualAction && !storyActive) {
                    addAction(
                        R.drawable.ic_notification,
                        getString(R.string.action_manual_story),
                        requestManualStory,
                    )
                }
                addAction(
                    R.drawable.ic_notification,
                    getString(
                        if (storyActive) R.string.action_stop_story else R.string.action_stop_monitor,
                    ),
                    stopMonitor,
                )
            }
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .build()
    }

    companion object {
        const val NOTIFICATION_ID = 1001
        const val ACTION_STOP_FROM_NOTIFICATION = "com.alrario.app.ACTION_STOP_FROM_NOTIFICATION"

        /**
         * Volatile because the instance is written by the service and read by companion calls that
         * may run on other threads.
         */
        @Volatile
        private var instance: MediaMonitorService? = null

        fun refreshNotification(context: Context) {
            // Does nothing when the service is not running.
            val svc = instance ?: return
            val app = context.applicationContext as? AlraRioApp ?: return
            svc.updateNotification(app.mediaControllerManager.effectiveNowPlaying.value)
        }

        fun cancelMonitorNotification(context: Context) {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.cancel(NOTIFICATION_ID)
        }

        fun start(context: Context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val granted = ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.POST_NOTIFICATIONS,
                ) == PackageManager.PERMISSION_GRANTED
                // On Android 13 and later, without notification permission the service is not
                // started at all.
                if (!granted) return
            }
            // If the service is already running, only the notification is rebuilt instead of
            // sending another start intent.
            if (instance != null) {
                refreshNotification(context)
                return
            }
            val intent = Intent(context, MediaMonitorService::class.java)
            // Start failures such as background-start restrictions are swallowed, leaving
            // monitoring off.
            try {
                context.startForegroundService(intent)
            } catch (_: IllegalStateException) {
            } catch (_: SecurityException) {
            }
        }

        fun stop(context: Context) {
            // The notification is cancelled directly, so it is removed even when no service
            // instance is running.
            cancelMonitorNotification(context)
            context.stopService(Intent(context, MediaMonitorService::class.java))
        }
    }
}
