package com.alrario.app.domain

/** The story the feedback prompt asks about, once its playback has finished. */
data class PendingStoryFeedback(
    val artist: String,
    val title: String,
    val script: String,
    val requestedTrackKey: String,
    val voicedText: String,
    val narratorPreference: String,
    val seedFact: String?,
    val audioFile: String?,
    val voiceId: String?,
    val ttsSpeed: Float?,
    val ttsEmotion: String?,
)
