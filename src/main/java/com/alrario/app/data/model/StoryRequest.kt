package com.alrario.app.data.model

/**
 * The story request body. Null fields are left out of the JSON, so the backend sees them absent.
 * The user's own keys travel only inside [secrets] once ClientSecretsTransport has wrapped them.
 */
data class StoryRequest(
    val artist: String,
    val title: String,
    val album: String? = null,
    val storyLength: String,
    val storyNarrator: String,
    val ttsMode: String,
    val ttsVoice: String,
    val ttsSpeed: Double,
    val ttsEmotion: String,
    val llmProvider: String,
    val geminiModel: String,
    val groqModel: String,
    val groqApiKey: String? = null,
    val geminiApiKey: String? = null,
    val openRouterApiKey: String? = null,
    val openRouterModel: String? = null,
    val localOllamaUrl: String? = null,
    val localOllamaModel: String? = null,
    val ttsBilling: String,
    val ttsBillingMode: String? = null,
    val userYandexApiKey: String? = null,
    val userYandexFolderId: String? = null,
    val userSaluteAuthKey: String? = null,
    val callerTier: String,
    val deviceFingerprint: String? = null,
    val speakTrackNamesInVoiceover: Boolean = false,
    val ttsLocale: String,
    val clientPlatform: String,
    val recentScripts: List<String> = emptyList(),
    /** The wrapped secrets envelope: key id, nonce and sealed JSON of the user's keys. */
    val secrets: String? = null,
)
