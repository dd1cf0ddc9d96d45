/*
 * Keeps music monitoring in step with the player and the stored power mode. start launches
 * separate collectors on the shared scope: the now-playing track and the play state go to their
 * collectors, four auto-arm settings are combined and deduplicated, playback and story state drive
 * the monitor sync, and power-mode changes start or stop the media controller. The dwell fields
 * describe the track being timed now; tryRearmCurrentPlayingTrackOnce sets them, scrobbleIfNeeded
 * reads them, and the OFF mode clears them. scheduleTrackCounted keeps one timing job at a time,
 * which scrobbles and then counts the track.
 */
package com.alrario.app.domain

import android.content.Context
import com.alrario.app.data.local.SettingsDataStore
import com.alrario.app.data.model.TrackInfo
import com.alrario.app.data.repository.ScrobbleRepository
import com.alrario.app.media.MediaControllerManager
import com.alrario.app.media.MediaSessionSelector
import com.alrario.app.service.MediaMonitorService
import com.alrario.app.util.StoryLog
import com.alrario.app.util.TrackTitleNormalizer
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Music monitoring: follows the player's track and play state, keeps the dwell of the track
 * playing now (scrobbled once heard [SCROBBLE_MIN_MS], counted toward the trigger), and runs the
 * media controller and the foreground notification as the power mode says.
 */
class MonitorLifecycle(
    internal val context: Context,
    internal val scope: CoroutineScope,
    internal val settingsDataStore: SettingsDataStore,
    internal val mediaControllerManager: MediaControllerManager,
    internal val storyOrchestrator: StoryOrchestrator,
    private val scrobbleRepository: ScrobbleRepository,
) {
    /**
     * The track whose listening time is being measured; scrobbleIfNeeded compares against it so
     * that it is scrobbled once.
     */
    var dwellTrack: TrackInfo? = null
    /**
     * Wall-clock time when the dwell on dwellTrack began, set on each rearm.
     */
    var dwellStartedAtMs = 0L
    /**
     * Set by the first scrobble attempt for dwellTrack so later attempts for it are skipped; a
     * rearm resets it.
     */
    var dwellScrobbled = false
    var lastTrackKey: String? = null
    var lastTrackMatchKey: String? = null
    /**
     * The single pending count-and-scrobble job; each schedule cancels the one before, so only the
     * latest track gets counted.
     */
    var listenCountJob: Job? = null

    fun start() {
        scope.launch { mediaControllerManager.effectiveNowPlaying.collect(TrackCollector(this@MonitorLifecycle)) }
        // Each collector gets a new BooleanRef of its own, not shared with the others.
        scope.launch { mediaControllerManager.isPlaying.collect(PlayResumeCollector(Ref.BooleanRef(), this@MonitorLifecycle)) }
        scope.launch {
            val combiner = AutoArmCombiner()
            // distinctUntilChanged passes on only changes in the combined result of the four
            // settings.
            combine(
                settingsDataStore.appPowerMode,
                settingsDataStore.autoIntercept,
                settingsDataStore.manualMode,
                settingsDataStore.triggerMode,
            ) { mode, auto, manual, trigger -> combiner(mode, auto, manual, trigger) }
                .distinctUntilChanged()
                .collect(AutoArmCollector(Ref.BooleanRef(), this@MonitorLifecycle))
        }
        scope.launch {
            // No deduplication here, so every change of play state, active package, story state or
            // power mode triggers a sync.
            combine(
                mediaControllerManager.isPlaying,
                mediaControllerManager.activePackage,
                storyOrchestrator.state,
                settingsDataStore.appPowerMode,
                ::combinePlaybackState,
            ).collect(MonitorLifecycleSyncCollector(this@MonitorLifecycle))
        }
        scope.launch {
            // distinctUntilChanged keeps a repeated mode from running the stop or start path
            // again.
            settingsDataStore.appPowerMode.distinctUntilChanged().collect { mode ->
                StoryLog.i("Power mode $mode")
                // OFF stops any story and the controller, cancels the pending count job and
                // forgets the current track, so switching back on starts timing afresh rather than
                // continuing an old dwell.
                if (mode == AppPowerMode.OFF) {
                    stopStoryForPowerMode(this@MonitorLifecycle)
                    stopMediaControllerForPowerMode(this@MonitorLifecycle)
                    listenCountJob?.cancel()
                    dwellTrack = null
                    lastTrackKey = null
                    lastTrackMatchKey = null
                } else {
                    startMediaControllerForPowerMode(this@MonitorLifecycle)
                }
                // Runs on both branches, so the foreground service follows every mode change.
                syncMonitorWithMedia()
            }
        }
    }

    /** The foreground service runs unless the power mode is OFF; its notification follows the media. */
    suspend fun syncMonitorWithMedia() {
        // Reads the stored mode at call time rather than a collected value, so the newest setting
        // decides.
        if (settingsDataStore.appPowerMode.first() == AppPowerMode.OFF) {
            MediaMonitorService.stop(context)
            return
        }
        rescanAndRefreshMedia(this)
        MediaMonitorService.start(context)
    }

    /** Counts [track] toward the trigger once heard the listen threshold; scrobbles it at [SCROBBLE_MIN_MS]. */
    fun scheduleTrackCounted(track: TrackInfo) {
        // Cancelling the earlier job also cancels its scrobble timer, since that is launched as
        // its child.
        listenCountJob?.cancel()
        listenCountJob = scope.launch {
            // The scrobble waits only its own 5 s; a track change cancels both.
            launch {
                delay(SCROBBLE_MIN_MS)
                scrobbleIfNeeded(track)
            }
            // Example: a setting of 30 gives 30,000 ms while the scrobble fires at 5,000 ms, so a
            // track skipped after 10 s is scrobbled but never counted.
            val countAfterMs = settingsDataStore.countTrackListenEffectiveSeconds.first() * 1000L
            delay(countAfterMs)
            // Once counting has begun it finishes: cancelled halfway, the trigger would have counted
            // the track without starting the story that it made due.
            withContext(NonCancellable) { storyOrchestrator.onTrackCounted(track) }
        }
    }

    /**
     * Deduplication works only against dwellTrack: the first call for it sets dwellScrobbled even
     * if the checks below then stop the scrobble, and any other track is sent without the flag.
     */
    suspend fun scrobbleIfNeeded(track: TrackInfo) {
        if (track == dwellTrack) {
            if (dwellScrobbled) return
            dwellScrobbled = true
        }
        // Only valid tracks from allowed music packages reach the repository.
        if (!track.isValid || !MediaSessionSelector.isAllowedMusicPackage(track.packageName)) return
        StoryLog.i("Scrobble ${track.displayKey}")
        scrobbleRepository.scrobble(track)
    }

    /**
     * Delegates to the package-level function of the same name, which takes retries before reason.
     */
    suspend fun rearmCurrentPlayingTrack(reason: String, retries: Int) =
        com.alrario.app.domain.rearmCurrentPlayingTrack(this, retries, reason)

    /** Restarts the dwell on the track playing now; false when there is none to arm. */
    internal fun tryRearmCurrentPlayingTrackOnce(reason: String, attempt: Int): Boolean {
        // A story started while retrying: its track is already counted.
        if (storyOrchestrator.isStorySessionActive()) return true
        // False when the player is paused, no track is known, or the track is invalid or from a
        // package that is not allowed.
        if (!mediaControllerManager.isPlaying.value) return false
        val track = mediaControllerManager.effectiveNowPlaying.value ?: return false
        if (!track.isValid || !MediaSessionSelector.isAllowedMusicPackage(track.packageName)) return false
        StoryLog.i("Rearm ($reason, attempt $attempt): ${track.displayKey}")
        // The dwell restarts now with the scrobble flag cleared, both track keys are set from this
        // track, and counting is scheduled again from zero.
        dwellTrack = track
        dwellStartedAtMs = System.currentTimeMillis()
        dwellScrobbled = false
        lastTrackKey = track.displayKey
        lastTrackMatchKey = TrackTitleNormalizer.matchKey(track)
        scheduleTrackCounted(track)
        return true
    }

    /**
     * The notification's stop button: during a story it stops the story (false: monitoring goes
     * on); otherwise it turns the power mode OFF (true).
     */
    suspend fun handleStopFromNotification(): Boolean {
        if (storyOrchestrator.isStorySessionActive()) {
            stopStoryFromNotification(this)
            return false
        }
        // Only outside a story: the mode is stored OFF first, then any story and the controller
        // are stopped, and true tells the caller that monitoring has ended.
        settingsDataStore.setAppPowerMode(AppPowerMode.OFF)
        stopStoryAfterNotification(this)
        stopMediaControllerForPowerMode(this)
        return true
    }

    internal companion object {
        /**
         * Play time before a scrobble; it runs alongside the count threshold, not after it.
         */
        const val SCROBBLE_MIN_MS = 5_000L
    }
}
