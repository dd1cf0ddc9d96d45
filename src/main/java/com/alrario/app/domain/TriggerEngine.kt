package com.alrario.app.domain

import com.alrario.app.data.model.TrackInfo

/**
 * Counts heard tracks toward the next auto story and decides when one is due: every N tracks, or
 * on a chosen artist or genre. A track that already had a story gets another only every
 * [sameTrackStoryEveryN]-th time it is counted.
 */
class TriggerEngine {
    private var tracksSinceLastStory = 0
    private var lastCountedKey: String? = null
    private var lastDueKey: String? = null
    private val storiesPerTrack = mutableMapOf<String, Int>()
    private val countsSinceStoryPerTrack = mutableMapOf<String, Int>()

    /** The count kept in the settings, at app start. */
    fun restore(count: Int) {
        tracksSinceLastStory = count
    }

    fun currentTracksSinceLastStory(): Int = tracksSinceLastStory

    fun tracksUntilNext(everyNTracks: Int): Int = (everyNTracks - tracksSinceLastStory).coerceAtLeast(0)

    /** Counts [track] once (a repeat of the last counted track is not counted); true when a story is due. */
    fun onTrackCounted(
        track: TrackInfo,
        mode: TriggerMode,
        everyNTracks: Int,
        specificArtists: Set<String>,
        specificGenres: Set<String>,
        genres: List<String>,
        sameTrackStoryEveryN: Int,
    ): Boolean {
        val key = track.displayKey
        if (key == lastCountedKey) return false
        lastCountedKey = key
        tracksSinceLastStory++
        if (storiesPerTrack.containsKey(key)) {
            val counted = (countsSinceStoryPerTrack[key] ?: 0) + 1
            countsSinceStoryPerTrack[key] = counted
            if (counted < sameTrackStoryEveryN.coerceAtLeast(1)) return false
        }
        val due = when (mode) {
            TriggerMode.EVERY_N -> tracksSinceLastStory >= everyNTracks.coerceAtLeast(1)
            TriggerMode.SPECIFIC_ARTISTS -> specificArtists.any { it.equals(track.artist.trim(), ignoreCase = true) }
            TriggerMode.SPECIFIC_GENRES -> genres.any { g -> specificGenres.any { it.equals(g.trim(), ignoreCase = true) } }
            TriggerMode.MANUAL -> false
        }
        if (due) {
            tracksSinceLastStory = 0
            lastDueKey = key
            storiesPerTrack[key] = (storiesPerTrack[key] ?: 0) + 1
            countsSinceStoryPerTrack[key] = 0
        }
        return due
    }

    /** A due story failed: the count goes back so the next counted track triggers again. */
    fun rollbackFailedStoryTrigger(everyNTracks: Int) {
        tracksSinceLastStory = (everyNTracks - 1).coerceAtLeast(0)
        lastCountedKey = null
        lastDueKey?.let { key ->
            val stories = (storiesPerTrack[key] ?: 1) - 1
            if (stories > 0) storiesPerTrack[key] = stories else storiesPerTrack.remove(key)
        }
        lastDueKey = null
    }
}
