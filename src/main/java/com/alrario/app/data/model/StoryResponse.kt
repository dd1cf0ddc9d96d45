package com.alrario.app.data.model

/**
 * The backend's story: the script the LLM wrote and where its spoken audio is. Optional fields
 * default to null, so a reply without them still parses.
 */
data class StoryResponse(
    val artist: String = "",
    val title: String = "",
    val script: String = "",
    val audioUrl: String? = null,
    /** The text the voice actually spoke, when the TTS reported it. */
    val ttsTranscript: String? = null,
    val seedFact: String? = null,
    val audioFile: String? = null,
    val voiceId: String? = null,
    val ttsSpeed: Float? = null,
    val ttsEmotion: String? = null,
    val storyId: String? = null,
    val storyNarrator: String? = null,
    val angle: String? = null,
    val seedScope: String? = null,
    val durationMs: Long? = null,
    val cached: Boolean? = null,
)
