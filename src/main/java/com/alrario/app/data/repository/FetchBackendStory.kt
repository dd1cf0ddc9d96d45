/*
 * Builds one story request for a track from settings the caller passes in, sends it to the backend
 * and returns the backend's StoryResponse. The request is first wrapped by ClientSecretsTransport
 * using a transport key read from settingsDataStore. It is then sent through apiClient. Blank
 * credentials are sent as null, and user TTS credentials go out only for the billing choice they
 * belong to.
 */
package com.alrario.app.data.repository

import com.alrario.app.data.model.StoryRequest
import com.alrario.app.data.model.StoryResponse
import com.alrario.app.data.model.TrackInfo
import com.alrario.app.domain.GeminiModel
import com.alrario.app.domain.GroqModel
import com.alrario.app.domain.LlmProvider
import com.alrario.app.domain.ResolvedAppLanguage
import com.alrario.app.domain.StoryLength
import com.alrario.app.domain.StoryNarrator
import com.alrario.app.domain.TierAccess
import com.alrario.app.domain.TtsEmotion
import com.alrario.app.domain.TtsGender
import com.alrario.app.domain.TtsSpeed
import com.alrario.app.domain.UserTtsBilling
import com.alrario.app.domain.toApiCode
import com.alrario.app.security.ClientSecretsTransport

/**
 * As an extension on StoryRepository, it uses the repository's settingsDataStore,
 * deviceFingerprint and apiClient. Every preference arrives as a parameter.
 */
internal suspend fun StoryRepository.fetchBackendStory(
    backendUrl: String,
    track: TrackInfo,
    storyLength: StoryLength,
    storyNarrator: StoryNarrator,
    ttsGender: TtsGender,
    resolvedLang: ResolvedAppLanguage,
    ttsSpeed: TtsSpeed,
    ttsEmotion: TtsEmotion,
    llmProvider: LlmProvider,
    geminiModel: GeminiModel,
    groqModel: GroqModel,
    groqCustomModelId: String,
    groqApiKey: String,
    geminiApiKey: String,
    openRouterApiKey: String,
    localOllamaUrl: String,
    localOllamaModel: String,
    serverTier: String,
    userTtsBilling: UserTtsBilling,
    yandexTtsApiKey: String,
    yandexFolderId: String,
    saluteAuthKey: String,
    recentScripts: List<String>,
    openRouterModelId: String,
    speakTrackNamesInVoiceover: Boolean,
): StoryResponse {
    // The key is read again on every call, before the request is built.
    val secretsKey = settingsDataStore.readSecretsTransportKey()
    // ttsMode and clientPlatform are fixed strings. Blank Groq, Gemini and OpenRouter keys and
    // Ollama fields become null through ifBlank. groqModel is combined with the custom id by
    // resolveApiModelId.
    val request = ClientSecretsTransport.wrapStoryRequest(
        transportKey = secretsKey,
        request = StoryRequest(
            artist = track.artist,
            title = track.title,
            album = track.album,
            storyLength = storyLength.id,
            storyNarrator = storyNarrator.id,
            ttsMode = "auto",
            ttsVoice = ttsGender.id,
            ttsSpeed = ttsSpeed.yandexSpeed,
            ttsEmotion = ttsEmotion.id,
            llmProvider = llmProvider.id,
            geminiModel = geminiModel.id,
            groqModel = groqModel.resolveApiModelId(groqCustomModelId),
            groqApiKey = groqApiKey.ifBlank { null },
            geminiApiKey = geminiApiKey.ifBlank { null },
            openRouterApiKey = openRouterApiKey.ifBlank { null },
            openRouterModel = openRouterModelId,
            localOllamaUrl = localOllamaUrl.ifBlank { null },
            localOllamaModel = localOllamaModel.ifBlank { null },
            ttsBilling = when (userTtsBilling) {
                UserTtsBilling.YANDEX -> "yandex"
                UserTtsBilling.SBER -> "sber"
                // With server billing the tier picks the voice backend: a premium-like serverTier
                // gives elevenlabs, and any other tier gives yandex. The same check sets
                // callerTier below.
                UserTtsBilling.SERVER -> if (TierAccess.isPremiumLike(serverTier)) "elevenlabs" else "yandex"
            },
            ttsBillingMode = when (userTtsBilling) {
                // Server billing sends no mode, while YANDEX or SBER send their own id. For
                // example, SBER with a blank saluteAuthKey sends userSaluteAuthKey as null.
                UserTtsBilling.SERVER -> null
                else -> userTtsBilling.id
            },
            userYandexApiKey = if (userTtsBilling == UserTtsBilling.YANDEX && yandexTtsApiKey.isNotBlank()) yandexTtsApiKey else null,
            userYandexFolderId = if (userTtsBilling == UserTtsBilling.YANDEX && yandexFolderId.isNotBlank()) yandexFolderId else null,
            userSaluteAuthKey = if (userTtsBilling == UserTtsBilling.SBER && saluteAuthKey.isNotBlank()) saluteAuthKey else null,
            callerTier = if (TierAccess.isPremiumLike(serverTier)) "premium" else "default",
            deviceFingerprint = deviceFingerprint,
            speakTrackNamesInVoiceover = speakTrackNamesInVoiceover,
            ttsLocale = resolvedLang.toApiCode(),
            clientPlatform = "android",
            recentScripts = recentScripts,
        ),
    )
    // Failures from fetchFullStory are not caught here and reach the caller.
    return apiClient.fetchFullStory(backendUrl, request)
}
