/*
 * Writes the settings screen's draft values to SettingsDataStore in one pass on the IO dispatcher,
 * then reports the result through the shared saveFeedback state. The caller's Compose states act
 * as drafts, and isSaving stays raised for the whole save until the finally block lowers it,
 * whether the save succeeds or fails. Numeric text fields are parsed with fallbacks, keys and the
 * backend URL go through ApiKeySanitizer, and several setters also receive a tier flag with the
 * value. A language change leads to a backend URL reset inside the IO block and an activity
 * recreation after the writes finish.
 */
package com.alrario.app.ui.screens

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.alrario.app.AlraRioApp
import com.alrario.app.R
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
import com.alrario.app.util.ApiKeySanitizer
import com.alrario.app.util.StoryLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * Suspends in two places: the IO block and the closing 900 ms pause, so the caller's coroutine
 * stays busy for that pause even after isSaving is cleared.
 */
suspend fun performSaveSettings(
    savedLabel: String,
    context: Context,
    isSaving: MutableState<Boolean>,
    saveFeedback: MutableState<String?>,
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
) {
    isSaving.value = true
    // Clearing first keeps a message from an earlier save from staying visible while this one
    // runs.
    saveFeedback.value = null
    // Set inside the IO lambda and read after it, which decides both the backend URL reset and the
    // activity recreation.
    var languageChanged = false
    try {
        withContext(Dispatchers.IO) {
            // Without manual mode, the stored auto-playback value is left as it is and the draft
            // is ignored.
            if (canManualMode) {
                settings.setAutoPlayback(autoPlaybackOnUi.value)
            }
            settings.setSpeakTrackNames(speakTrackNamesUi.value)
            settings.setFactNotificationsEnabled(factNotificationsUi.value)
            // The language is written only when the draft differs from the currently observed
            // value, so saving an unchanged language never recreates the activity.
            if (appLanguageUi.value != appLanguage.value) {
                languageChanged = true
                settings.setAppLanguage(appLanguageUi.value)
            }
            settings.setElevenLabsVoice(elevenLabsVoiceUi.value)
            settings.setTriggerMode(triggerModeUi.value, canAdvancedTriggers)
            // Blank names are dropped before toSet, which also merges duplicates; for example,
            // {"A", " "} is saved as {"A"}.
            settings.setSpecificArtists(
                specificArtistsUi.value.filter { it.isNotBlank() }.toSet(),
                canAdvancedTriggers,
            )
            settings.setSpecificGenres(
                specificGenresUi.value.filter { it.isNotBlank() }.toSet(),
                canAdvancedTriggers,
            )
            // Non-numeric text falls back to DEFAULT_N, and the result then passes through
            // clampEveryN; for example, "abc" becomes the clamped DEFAULT_N.
            settings.setTriggerEveryNTracks(
                TriggerRules.clampEveryN(nInput.value.toIntOrNull() ?: TriggerRules.DEFAULT_N),
                canCustomizeEveryN,
            )
            // Unparseable text falls back to DEFAULT_SAME_TRACK_EVERY_N.
            settings.setTriggerSameTrackStories(
                sameTrackInput.value.toIntOrNull() ?: TriggerRules.DEFAULT_SAME_TRACK_EVERY_N,
                canAdvancedTriggers,
            )
            settings.setCountTrackListenEnabled(countListenEnabledUi.value, canCustomizeListen)
            // The fallback is the currently stored seconds value, so invalid text leaves the saved
            // duration unchanged.
            settings.setCountTrackListenSeconds(
                listenSecondsInput.value.toIntOrNull() ?: countTrackListenSeconds.value,
                canCustomizeListen,
            )
            // A value such as "1,5" fails toFloatOrNull and is saved as 1.5f.
            settings.setMusicFadeSeconds(musicFadeInput.value.toFloatOrNull() ?: 1.5f, canCustomizeFade)
            settings.setStoryNarrator(storyNarratorUi.value)
            settings.setServerTtsProvider(serverTtsProviderUi.value)
            settings.setEdgeVoicePreset(edgeVoicePresetUi.value)
            settings.setTtsVoice(ttsVoiceUi.value)
            settings.setTtsGender(ttsGenderUi.value)
            settings.setTtsEmotion(ttsEmotionUi.value)
            settings.setTtsSpeed(ttsSpeedUi.value)
            settings.setStoryLength(storyLengthUi.value)
            settings.setUserTtsBilling(userTtsBillingUi.value)
            settings.setYandexKey(ApiKeySanitizer.clean(yandexKeyInput.value))
            settings.setYandexFolderId(yandexFolderInput.value.trim())
            settings.setLlmProvider(llmProviderUi.value)
            settings.setGroqModel(groqModelUi.value)
            settings.setGeminiModel(geminiModelUi.value)
            settings.setOpenRouterModel(openRouterModelUi.value)
            settings.setGroqApiKey(ApiKeySanitizer.clean(groqInput.value))
            settings.setGeminiApiKey(ApiKeySanitizer.clean(geminiInput.value))
            settings.setOpenRouterApiKey(ApiKeySanitizer.clean(openRouterInput.value))
            // The stored URL must be read before setBackendUrl on the next line overwrites it. The
            // API client cache is invalidated only when the cleaned draft differs from that stored
            // value.
            if (ApiKeySanitizer.clean(localBackendUrlInput.value) != settings.backendUrl.first()) app.apiClient.invalidateCache()
            settings.setBackendUrl(ApiKeySanitizer.clean(localBackendUrlInput.value))
            // The endpoint is stored as typed, without trimming or sanitizing, unlike the model
            // names that follow.
            settings.setLocalLlmEndpoint(localUrlInput.value)
            settings.setLocalLlmModel(localModelInput.value.trim())
            settings.setCustomGroqModel(groqCustomInput.value.trim())
            settings.setCustomOpenRouterModel(openRouterCustomInput.value.trim())
            // The switch is locked without the tier, so the draft then holds the stored value.
            settings.setOfflineAudioCacheEnabled(offlineCacheUi.value)
            // This step runs last, so it comes after the new backend URL has been written.
            if (languageChanged) {
                app.applyDefaultForegroundBackendBaseUrl()
            }
        }
        // The cleaned key is copied back into the text field, so the screen shows the value that
        // was stored.
        yandexKeyInput.value = ApiKeySanitizer.clean(yandexKeyInput.value)
        StoryLog.i("SETTINGS saved (local)")
        saveFeedback.value = savedLabel

        // Recreate the activity so the new language is applied.
        if (languageChanged) {
            (context as? Activity)?.recreate()
        }
    } catch (e: Exception) {
        // Any exception stops the remaining writes, and values already written stay stored. The
        // exception message is shown, or a string resource when the message is null.
        StoryLog.e("SETTINGS save failed: ${e.message}", e)
        saveFeedback.value = e.message ?: context.getString(R.string.settings_groq_test_fail)
    } finally {
        isSaving.value = false
    }
    // Hide the success message after a short pause.
    delay(900)
    // Only the success label is cleared, so an error message stays visible until the next save.
    if (saveFeedback.value == savedLabel) {
        saveFeedback.value = null
    }
}
