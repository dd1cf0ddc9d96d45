/*
 * Writes the settings screen's edited values outside the screen's own Save, by reusing
 * performSaveSettings with feedback state that nothing displays. applySettingsDraft creates a
 * Ref.BooleanRef and passes it to runSettingsSave, which fills it with whether the app language
 * differs before saving. Once the save returns, applySettingsDraft hands that flag back to its
 * caller. Any text left in the feedback state is raised as an exception, so callers get the save's
 * outcome as either a return value or a throw.
 */
package com.alrario.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf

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
 * Writes every edited value from the settings screen as Save does, through [performSaveSettings]
 * (without recreating the activity); a failed write throws. languageChanged is set here so the
 * caller can read it after the save.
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
    offlineCacheUi: MutableState<Boolean>,
) {
    val saved = "saved"
    // A fresh state no UI observes; it is read only after performSaveSettings returns.
    val feedback = mutableStateOf<String?>(null)
    // Compared before the save, because appLanguage is a State that can follow stored settings. If
    // it caught up with the saved language, the difference would be lost.
    languageChanged.element = appLanguageUi.value != appLanguage.value
    // The fresh MutableState<Boolean> in third position is created here and read by nothing
    // afterwards.
    performSaveSettings(
        saved, app, mutableStateOf(false), feedback, settings, canManualMode, canAdvancedTriggers,
        canCustomizeListen, canCustomizeFade, app, autoPlaybackOnUi, speakTrackNamesUi, factNotificationsUi,
        appLanguageUi, appLanguage, elevenLabsVoiceUi, triggerModeUi, specificArtistsUi, specificGenresUi,
        nInput, canCustomizeEveryN, sameTrackInput, countListenEnabledUi, listenSecondsInput,
        countTrackListenSeconds, musicFadeInput, storyNarratorUi, serverTtsProviderUi, edgeVoicePresetUi,
        ttsVoiceUi, ttsGenderUi, ttsEmotionUi, ttsSpeedUi, storyLengthUi, userTtsBillingUi, yandexKeyInput,
        yandexFolderInput, llmProviderUi, groqModelUi, geminiModelUi, openRouterModelUi, groqInput,
        geminiInput, openRouterInput, localBackendUrlInput, localUrlInput, localModelInput, groqCustomInput,
        openRouterCustomInput, offlineCacheUi,
    )
    // error() throws an IllegalStateException carrying the feedback text; languageChanged has
    // already been set by then.
    feedback.value?.let { error(it) }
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
    offlineCacheUi: MutableState<Boolean>,
): Boolean {
    // Starts false. If runSettingsSave throws, the exception propagates and nothing is returned.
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
        openRouterCustomInput, offlineCacheUi,
    )
    // Reports the language comparison made before the save, not a re-read of the stored setting.
    return languageChanged.element
}
