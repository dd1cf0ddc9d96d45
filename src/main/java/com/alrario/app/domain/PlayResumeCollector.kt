/*
 * Reacts only to a false-to-true change of the playing flag, tracked across emissions in the
 * shared wasPlaying ref, then checks power mode, auto-intercept, manual mode, story session and
 * pending count in order before seeding the monitor's dwell state.
 */
package com.alrario.app.domain

import com.alrario.app.media.MediaSessionSelector
import com.alrario.app.util.StoryLog
import com.alrario.app.util.TrackTitleNormalizer
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first

/**
 * Collector for the PlayResume stream (play-resume). When the user hits play
 * after a pause, re-arms the auto-story dwell timer for the current track.
 */
class PlayResumeCollector(
    private val wasPlaying: Ref.BooleanRef,
    private val monitor: MonitorLifecycle,
) : FlowCollector<Boolean> {
    override suspend fun emit(playing: Boolean) {
        val resumedFromPause = playing && !wasPlaying.element
        // Updated before any gate, so an early return still records the latest state.
        wasPlaying.element = playing
        if (!resumedFromPause) return
        if (monitor.settingsDataStore.appPowerMode.first() != AppPowerMode.ON) return
        if (!monitor.settingsDataStore.autoIntercept.first()) {
            return
        }
        if (monitor.settingsDataStore.manualMode.first()) return
        if (monitor.storyOrchestrator.isStorySessionActive()) return
        // A running listenCountJob is left alone rather than rescheduled.
        if (monitor.listenCountJob?.isActive == true) return

        // Falls back to effectiveNowPlaying when resolving yields null; with neither, nothing is
        // armed.
        val track = monitor.mediaControllerManager.resolveNowPlayingTrack()
            ?: monitor.mediaControllerManager.effectiveNowPlaying.value
            ?: return
        if (!track.isValid) return
        if (!MediaSessionSelector.isAllowedMusicPackage(track.packageName)) return

        StoryLog.i("Play resumed — arm auto story for ${track.artist} — ${track.title}")
        // Resets the dwell fields and both track keys together, as TrackCollector does for a new
        // track.
        monitor.dwellTrack = track
        monitor.dwellStartedAtMs = System.currentTimeMillis()
        monitor.dwellScrobbled = false
        monitor.lastTrackKey = track.displayKey
        monitor.lastTrackMatchKey = TrackTitleNormalizer.matchKey(track)
        monitor.scheduleTrackCounted(track)
    }
}
