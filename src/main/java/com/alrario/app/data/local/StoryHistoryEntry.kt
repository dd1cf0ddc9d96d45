package com.alrario.app.data.local

/** Persisted history entry. */
data class StoryHistoryEntry(
    val id: Long = 0,
    val serverId: String? = null,
    val trackKey: String,
    val artist: String,
    val title: String,
    val script: String,
    val voicedText: String? = null,
    val angle: String? = null,
    val storyNarrator: String? = null,
    val seedScope: String? = null,
    /** Epoch ms the story was played. */
    val playedAt: Long = System.currentTimeMillis(),
    val vote: String? = null,
) {
    /** The voiced text, or the script when no voiced text is set or it is blank. */
    val displayVoicedText: String
        get() = voicedText?.takeIf { it.isNotBlank() } ?: script
}
