package com.alrario.app.data.repository

import com.alrario.app.data.model.StoryResponse

/**
 * Audio is stored under trackKey, so it follows the track rather than this one response.
 */
internal suspend fun StoryRepository.persistStoryAudio(trackKey: String, response: StoryResponse) {
    ensureOfflineAudioSaved(trackKey, response.audioUrl, false)
}
