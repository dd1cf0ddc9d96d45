package com.alrario.app.domain

import com.alrario.app.AlraRioApp
import com.alrario.app.data.model.TrackInfo
import com.alrario.app.service.MediaMonitorService
import com.alrario.app.util.StoryLog
import com.alrario.app.util.TrackTitleNormalizer
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Collector for the Track stream — the main track-change pipeline.
 *
 * Detects track switches, cancels the old dwell timer, scrobbles the track
 * being left if it was heard long enough, and re-arms a new dwell timer.
 */
class TrackCollector(
    private val monitor: MonitorLifecycle,
) : FlowCollector<TrackInfo?> {
    override suspend fun emit(value: TrackInfo?) {
        val mode = monitor.settingsDataStore.appPowerMode.first()
        if (mode == AppPowerMode.OFF) return
        // A null track only resyncs the monitor; it skips the dwell logic and the notification
        // refresh.
        val track = value ?: run {
            monitor.syncMonitorWithMedia()
            return@emit
        }

        val key = track.displayKey
        // A display-key change whose normalized match key is unchanged only updates lastTrackKey;
        // it neither scrobbles nor restarts the dwell.
        if (key != monitor.lastTrackKey) {
            val matchKey = TrackTitleNormalizer.matchKey(track)
            val isFirstSighting = monitor.lastTrackMatchKey == null
            val titleChanged = !isFirstSighting && monitor.lastTrackMatchKey != matchKey
            if (titleChanged) {
                monitor.listenCountJob?.cancel()

                // The track being left is scrobbled only if it was not already scrobbled and had
                // at least SCROBBLE_MIN_MS of dwell. For example, a track left after 4 s is dropped.
                monitor.dwellTrack?.let { leaving ->
                    if (!monitor.dwellScrobbled &&
                        System.currentTimeMillis() - monitor.dwellStartedAtMs >= MonitorLifecycle.SCROBBLE_MIN_MS
                    ) {
                        monitor.scope.launch { monitor.scrobbleIfNeeded(leaving) }
                    }
                }

                monitor.storyOrchestrator.onTrackSwitched(track.title, track.artist)
            }

            if (titleChanged || isFirstSighting) {
                monitor.dwellTrack = track
                monitor.dwellStartedAtMs = System.currentTimeMillis()
                monitor.dwellScrobbled = false
                if (monitor.mediaControllerManager.isPlaying.value) {
                    monitor.scheduleTrackCounted(track)
                } else {
                    StoryLog.i("Track seen but paused — wait for play before auto story: ${track.artist} — ${track.title}")
                }
                // Let the offline pack repository know this track was heard.
                ((monitor.context.applicationContext as? AlraRioApp)?.offlinePackRepository)?.let { repo ->
                    monitor.scope.launch { repo.onTrackHeard(track) }
                }
            }
            // Stored even when the match key is unchanged, so the same display key is not examined
            // again.
            monitor.lastTrackKey = key
            if (isFirstSighting || titleChanged) {
                monitor.lastTrackMatchKey = matchKey
            }
        }
        MediaMonitorService.refreshNotification(monitor.context)
    }
}

/**
 * The orchestrator's collector for the Track stream: a new track clears a shown story error.
 */
internal class OrchestratorTrackCollector(
    private val lastEffectiveTrackKey: Ref.ObjectRef<String?>,
    private val orchestrator: StoryOrchestrator,
) : FlowCollector<TrackInfo?> {
    override suspend fun emit(track: TrackInfo?) {
        // An invalid track counts as no effective track but, unlike null, keeps the last key.
        val effectiveTrack = track?.takeIf { candidate -> candidate.isValid }
        val key = effectiveTrack?.displayKey
        when {
            effectiveTrack != null && key != null -> {
                // A new track always clears story errors; a repeated track only clears ERROR.
                if (key != lastEffectiveTrackKey.element) {
                    orchestrator.recoverFromStoryError()
                    lastEffectiveTrackKey.element = key
                } else if (orchestrator._state.value == OrchestratorState.ERROR) {
                    orchestrator.recoverFromStoryError()
                }
            }
            // Forgetting the key on null makes the same track count as new later.
            track == null -> lastEffectiveTrackKey.element = null
        }
        orchestrator.publishUiState()
    }
}
