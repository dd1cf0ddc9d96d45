package com.alrario.app.data.repository

import com.alrario.app.data.model.StoryResponse

/**
 * Audio is stored under trackKey and the response's script, so it follows this one story.
 */
internal suspend fun StoryRepository.persistStoryAudio(trackKey: String, response: StoryResponse) {
    ensureOfflineAudioSaved(trackKey, response.script, response.audioUrl, false)
}
