/*
 * Fetches the story for a track from the repository with forceRefresh always set to true,
 * returning its Result.
 */
package com.alrario.app.domain

import com.alrario.app.data.model.StoryResponse
import com.alrario.app.data.model.TrackInfo

internal suspend fun StoryOrchestrator.fetchStoryOnce(track: TrackInfo): Result<StoryResponse> =
    storyRepository.fetchStory(track, forceRefresh = true)
