/*
 * Asks the repository whether a hot fact exists for the track's artist and title.
 */
package com.alrario.app.domain

import com.alrario.app.data.model.TrackInfo

internal suspend fun StoryOrchestrator.hasHotFact(track: TrackInfo): Boolean =
    storyRepository.hasHotFactForTrack(track.artist, track.title)
