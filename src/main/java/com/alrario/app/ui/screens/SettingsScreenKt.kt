package com.alrario.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.alrario.app.AlraRioApp
import com.alrario.app.data.local.SettingsDataStore
import com.alrario.app.domain.AppLanguage
import com.alrario.app.domain.EdgeVoicePreset
import com.alrario.app.domain.ElevenLabsVoice
import com.alrario.app.domain.GeminiModel
import com.alrario.app.domain.GroqModel
import com.alrario.app.domain.LlmProvider
import com.alrario.app.domain.OpenRouterModel
import com.alrario.app.domain.ServerTtsProvider
import com.alrario.app.domain.StoryLength
import com.alrario.app.domain.StoryNarrator
import com.alrario.app.domain.TriggerMode
import com.alrario.app.domain.TtsEmotion
import com.alrario.app.domain.TtsGender
import com.alrario.app.domain.TtsSpeed
import com.alrario.app.domain.TtsVoice
import com.alrario.app.domain.UserTtsBilling

import kotlin.jvm.internal.Ref

/**
 * Copies every edited value from the settings screen into the store in one batch. languageChanged
 * is set here so the caller can read it after the save.
 */
private suspend fun runSettingsSave(
    settings: SettingsDataStore,
    languageChanged: Ref.BooleanRef,
    canManualMode: Boolean,
    canAdvancedTriggers: Boolean,
    canCustomizeListen: Boolean,
    canCustomizeFade: Boolean,
    app: AlraRioApp,
    autoPlaybackOnUi: MutableState<Boolean>,
    speakTrackNamesUi: MutableState<Boolean>,
    factNotificationsUi: MutableState<Boolean>,
    appLanguageUi: MutableState<AppLanguage>,
    appLanguage: State<AppLanguage>,
    elevenLabsVoiceUi: MutableState<ElevenLabsVoice>,
    triggerModeUi: MutableState<TriggerMode>,
    specificArtistsUi: MutableState<Set<String>>,
    specificGenresUi: MutableState<Set<String>>,
    nInput: MutableState<String>,
    canCustomizeEveryN: Boolean,
    sameTrackInput: MutableState<String>,
    countListenEnabledUi: MutableState<Boolean>,
    listenSecondsInput: MutableState<String>,
    countTrackListenSeconds: State<Int>,
    musicFadeInput: MutableState<String>,
    storyNarratorUi: MutableState<StoryNarrator>,
    serverTtsProviderUi: MutableState<ServerTtsProvider>,
    edgeVoicePresetUi: MutableState<EdgeVoicePreset>,
    ttsVoiceUi: MutableState<TtsVoice>,
    ttsGenderUi: MutableState<TtsGender>,
    ttsEmotionUi: MutableState<TtsEmotion>,
    ttsSpeedUi: MutableState<TtsSpeed>,
    storyLengthUi: MutableState<StoryLength>,
    userTtsBillingUi: MutableState<UserTtsBilling>,
    yandexKeyInput: MutableState<String>,
    yandexFolderInput: MutableState<String>,
    llmProviderUi: MutableState<LlmProvider>,
    groqModelUi: MutableState<GroqModel>,
    geminiModelUi: MutableState<GeminiModel>,
    openRouterModelUi: MutableState<OpenRouterModel>,
    groqInput: MutableState<String>,
    geminiInput: MutableState<String>,
    openRouterInput: MutableState<String>,
    localBackendUrlInput: MutableState<String>,
    localUrlInput: MutableState<String>,
    localModelInput: MutableState<String>,
    groqCustomInput: MutableState<String>,
    openRouterCustomInput: MutableState<String>,
) {
    settings.runBatchSettingsUpdate {
        settings.setAutoPlayback(autoPlaybackOnUi.value)
        settings.setSpeakTrackNames(speakTrackNamesUi.value)
        settings.setFactNotificationsEnabled(factNotificationsUi.value)
        // A language with a null tag writes nothing, so the stored language stays as it was.
        appLanguageUi.value.tag?.let { lang -> settings.setAppLanguage(AppLanguage.fromId(lang)) }
        // Compared against the stored language, not the tag, so choosing the same language again
        // does not set the flag.
        if (appLanguageUi.value != appLanguage.value) {
            languageChanged.element = true
        }
        settings.setElevenLabsVoice(elevenLabsVoiceUi.value)
        // Manual mode falls back to every-N when the user may not use it
        settings.setTriggerMode(
            if (!canManualMode && triggerModeUi.value == TriggerMode.MANUAL) {
                TriggerMode.EVERY_N
            } else triggerModeUi.value,
        )
        settings.setSpecificArtists(specificArtistsUi.value)
        settings.setSpecificGenres(specificGenresUi.value)
        // Unparseable text gives 5 and values below 1 become 1, e.g. "abc" -> 5, "0" -> 1. Without
        // permission the value is always 5.
        val n = nInput.value.toIntOrNull()?.coerceAtLeast(1) ?: 5
        settings.setTriggerEveryNTracks(if (canCustomizeEveryN) n else 5)
        // Unparseable text stores 0.
        settings.setTriggerSameTrackStories(sameTrackInput.value.toIntOrNull() ?: 0)
        settings.setCountTrackListenEnabled(countListenEnabledUi.value)
        // Unparseable text keeps the current stored seconds instead of a fixed default, e.g. ""
        // leaves 30 as 30.
        val seconds = listenSecondsInput.value.toIntOrNull()
            ?: countTrackListenSeconds.value
        settings.setCountTrackListenSeconds(seconds)
        // Without permission the fade is not written at all, so the stored value is kept.
        // Unparseable text gives 3.
        if (canCustomizeFade) {
            settings.setMusicFadeSeconds(musicFadeInput.value.toFloatOrNull() ?: 3f)
        }
        settings.setStoryNarrator(storyNarratorUi.value)
        settings.setServerTtsProvider(serverTtsProviderUi.value)
        settings.setEdgeVoicePreset(edgeVoicePresetUi.value)
        settings.setTtsVoice(ttsVoiceUi.value)
        settings.setTtsGender(ttsGenderUi.value)
        settings.setTtsEmotion(ttsEmotionUi.value)
        settings.setTtsSpeed(ttsSpeedUi.value)
        settings.setStoryLength(storyLengthUi.value)
        settings.setUserTtsBilling(userTtsBillingUi.value)
        // Blank key fields are skipped, so clearing the field never erases a stored key. The same
        // rule applies to the folder and the LLM keys below.
        yandexKeyInput.value.trim().takeIf { it.isNotEmpty() }?.let {
            settings.setYandexKey(it)
        }
        yandexFolderInput.value.trim().takeIf { it.isNotEmpty() }?.let {
            settings.setYandexFolderId(it)
        }
        settings.setLlmProvider(llmProviderUi.value)
        settings.setGroqModel(groqModelUi.value)
        settings.setGeminiModel(geminiModelUi.value)
        settings.setOpenRouterModel(openRouterModelUi.value)
        groqInput.value.trim().takeIf { it.isNotEmpty() }?.let { settings.setGroqApiKey(it) }
        geminiInput.value.trim().takeIf { it.isNotEmpty() }?.let { settings.setGeminiApiKey(it) }
        openRouterInput.value.trim().takeIf { it.isNotEmpty() }?.let {
            settings.setOpenRouterApiKey(it)
        }
        // Unlike the keys, these are written even when blank, so clearing a field stores an empty
        // value.
        settings.setBackendUrl(localBackendUrlInput.value.trim())
        settings.setLocalLlmEndpoint(localUrlInput.value.trim())
        settings.setLocalLlmModel(localModelInput.value.trim())
        if (canCustomizeListen) {
            // The typed custom model name is stored only when the custom entry is selected and
            // customization is allowed.
            groqModelUi.value.apiValue
                .takeIf { it == GroqModel.CUSTOM.apiValue }
                ?.let { settings.setCustomGroqModel(groqCustomInput.value.trim()) }
            settings.setGeminiModel(geminiModelUi.value)
            openRouterModelUi.value.modelId
                .takeIf { it == "custom" }
                ?.let { settings.setCustomOpenRouterModel(openRouterCustomInput.value.trim()) }
        }

        // Runs inside the batch, after the flag has been set by the language comparison above.
        if (languageChanged.element) {
            app.applyDefaultForegroundBackendBaseUrl()
        }
    }
}

/** Writes the draft through [runSettingsSave]; true when the app language changed. */
internal suspend fun applySettingsDraft(
    settings: SettingsDataStore,
    canManualMode: Boolean,
    canAdvancedTriggers: Boolean,
    canCustomizeListen: Boolean,
    canCustomizeFade: Boolean,
    app: AlraRioApp,
    autoPlaybackOnUi: MutableState<Boolean>,
    speakTrackNamesUi: MutableState<Boolean>,
    factNotificationsUi: MutableState<Boolean>,
    appLanguageUi: MutableState<AppLanguage>,
    appLanguage: State<AppLanguage>,
    elevenLabsVoiceUi: MutableState<ElevenLabsVoice>,
    triggerModeUi: MutableState<TriggerMode>,
    specificArtistsUi: MutableState<Set<String>>,
    specificGenresUi: MutableState<Set<String>>,
    nInput: MutableState<String>,
    canCustomizeEveryN: Boolean,
    sameTrackInput: MutableState<String>,
    countListenEnabledUi: MutableState<Boolean>,
    listenSecondsInput: MutableState<String>,
    countTrackListenSeconds: State<Int>,
    musicFadeInput: MutableState<String>,
    storyNarratorUi: MutableState<StoryNarrator>,
    serverTtsProviderUi: MutableState<ServerTtsProvider>,
    edgeVoicePresetUi: MutableState<EdgeVoicePreset>,
    ttsVoiceUi: MutableState<TtsVoice>,
    ttsGenderUi: MutableState<TtsGender>,
    ttsEmotionUi: MutableState<TtsEmotion>,
    ttsSpeedUi: MutableState<TtsSpeed>,
    storyLengthUi: MutableState<StoryLength>,
    userTtsBillingUi: MutableState<UserTtsBilling>,
    yandexKeyInput: MutableState<String>,
    yandexFolderInput: MutableState<String>,
    llmProviderUi: MutableState<LlmProvider>,
    groqModelUi: MutableState<GroqModel>,
    geminiModelUi: MutableState<GeminiModel>,
    openRouterModelUi: MutableState<OpenRouterModel>,
    groqInput: MutableState<String>,
    geminiInput: MutableState<String>,
    openRouterInput: MutableState<String>,
    localBackendUrlInput: MutableState<String>,
    localUrlInput: MutableState<String>,
    localModelInput: MutableState<String>,
    groqCustomInput: MutableState<String>,
    openRouterCustomInput: MutableState<String>,
): Boolean {
    val languageChanged = Ref.BooleanRef()
    runSettingsSave(
        settings, languageChanged, canManualMode, canAdvancedTriggers, canCustomizeListen,
        canCustomizeFade, app, autoPlaybackOnUi, speakTrackNamesUi, factNotificationsUi,
        appLanguageUi, appLanguage, elevenLabsVoiceUi, triggerModeUi, specificArtistsUi,
        specificGenresUi, nInput, canCustomizeEveryN, sameTrackInput, countListenEnabledUi,
        listenSecondsInput, countTrackListenSeconds, musicFadeInput, storyNarratorUi,
        serverTtsProviderUi, edgeVoicePresetUi, ttsVoiceUi, ttsGenderUi, ttsEmotionUi, ttsSpeedUi,
        storyLengthUi, userTtsBillingUi, yandexKeyInput, yandexFolderInput, llmProviderUi,
        groqModelUi, geminiModelUi, openRouterModelUi, groqInput, geminiInput, openRouterInput,
        localBackendUrlInput, localUrlInput, localModelInput, groqCustomInput,
        openRouterCustomInput,
    )
    return languageChanged.element
}
