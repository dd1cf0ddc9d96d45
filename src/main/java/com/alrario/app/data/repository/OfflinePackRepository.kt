/*
 * Runs the offline pack as a small state machine whose phase is stored in the settings DataStore:
 * IDLE, COLLECTING, TRACKS_READY, GENERATING, then DONE or FAILED. While collecting, distinct
 * tracks are held in memory by display key, and the tenth one starts a job in the given scope.
 * That job fetches each story fresh and keeps its audio. progress first counts the tracks
 * collected and then the stories kept. startCollecting stamps a session id, which lets a job that
 * outlives its session skip writing the final phase.
 */
package com.alrario.app.data.repository

import com.alrario.app.data.local.SettingsDataStore
import com.alrario.app.data.model.TrackInfo
import com.alrario.app.domain.OfflinePackPhase
import com.alrario.app.util.StoryLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The offline pack: while collecting, the tracks heard are gathered; at [PACK_SIZE] tracks their
 * stories are generated and their audio kept on the device, to be told without a connection.
 */
class OfflinePackRepository(
    private val settingsDataStore: SettingsDataStore,
    private val storyRepository: StoryRepository,
    private val scope: CoroutineScope,
) {
    /**
     * Insertion-ordered and keyed by display key, so hearing a track twice neither counts it twice
     * nor changes its place.
     */
    private val collected = LinkedHashMap<String, TrackInfo>()
    private var generateJob: Job? = null
    private val _progress = MutableStateFlow(0)
    /** Tracks collected, then stories generated. */
    val progress: StateFlow<Int> = _progress.asStateFlow()

    private suspend fun phase() = OfflinePackPhase.fromId(settingsDataStore.offlinePackPhase.first())

    private suspend fun setPhase(phase: OfflinePackPhase) = settingsDataStore.setOfflinePackPhase(phase.id)

    suspend fun startCollecting() {
        generateJob?.cancel()
        collected.clear()
        _progress.value = 0
        settingsDataStore.setOfflinePackSessionId(System.currentTimeMillis())
        setPhase(OfflinePackPhase.COLLECTING)
    }

    suspend fun onTrackHeard(track: TrackInfo) {
        // Once the phase leaves COLLECTING, further tracks are ignored, so reaching the pack size
        // starts generation only once.
        if (!track.isValid || phase() != OfflinePackPhase.COLLECTING) return
        collected[track.displayKey] = track
        _progress.value = collected.size
        if (collected.size < PACK_SIZE) return
        setPhase(OfflinePackPhase.TRACKS_READY)
        generate(collected.values.toList())
    }

    private suspend fun generate(tracks: List<TrackInfo>) {
        val session = settingsDataStore.offlinePackSessionId.first()
        setPhase(OfflinePackPhase.GENERATING)
        _progress.value = 0
        generateJob = scope.launch {
            var saved = 0
            for (track in tracks) {
                val response = storyRepository.fetchStory(track, forceRefresh = true).getOrNull() ?: continue
                storyRepository.persistStoryAudio(track.displayKey, response)
                _progress.value = ++saved
            }
            // If startCollecting began a new session while this job ran, the phase write is
            // skipped and the newer session's phase is kept.
            if (settingsDataStore.offlinePackSessionId.first() != session) return@launch
            StoryLog.i("Offline pack: $saved of ${tracks.size} stories kept")
            setPhase(if (saved > 0) OfflinePackPhase.DONE else OfflinePackPhase.FAILED)
        }
    }

    suspend fun cancelPack() {
        generateJob?.cancel()
        collected.clear()
        _progress.value = 0
        setPhase(OfflinePackPhase.IDLE)
    }

    companion object {
        const val PACK_SIZE = 10
    }
}
