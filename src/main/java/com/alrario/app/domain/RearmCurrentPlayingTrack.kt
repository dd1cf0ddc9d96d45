/*
 * Tries to re-arm the currently playing track through the lifecycle. Between attempts it refreshes
 * media notification and controller state, and it logs when every attempt fails.
 */
package com.alrario.app.domain

import com.alrario.app.service.MediaNotificationListener
import com.alrario.app.util.AgentDebugLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun rearmCurrentPlayingTrack(
    lifecycle: MonitorLifecycle,
    retries: Int,
    reason: String,
) {
    // Zero or negative retries still give one attempt; e.g. retries 3 gives attempts 0, 1 and 2,
    // waiting 300 ms and 600 ms before the last two.
    val attempts = retries.coerceAtLeast(1)
    repeat(attempts) { attempt ->
        if (attempt > 0) {
            // Linear backoff, then refresh media state before retrying
            delay(attempt * 300L)
            withContext(Dispatchers.Main.immediate) {
                MediaNotificationListener.rescanActiveMusicNotifications()
                lifecycle.mediaControllerManager.refreshActiveController()
                lifecycle.mediaControllerManager.syncEffectiveNowPlaying()
            }
        }
        // Returns on the first success, which skips the failure log.
        if (lifecycle.tryRearmCurrentPlayingTrackOnce(reason, attempt)) return
    }
    AgentDebugLog.log(
        "H-power",
        "MonitorLifecycle.rearmCurrentPlayingTrack",
        "no track to rearm after retries",
        mapOf("reason" to reason, "retries" to retries),
        "post-fix",
    )
}
