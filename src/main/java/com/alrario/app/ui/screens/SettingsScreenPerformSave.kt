/*
 * Bundles everything a settings save needs so that one call runs it: the form's Compose state
 * holders, the capability flags, the SettingsDataStore and the app. Calling the object passes all
 * of these to applySettingsDraft and writes its Boolean result into the shared Ref.BooleanRef,
 * which the caller reads afterwards. The object keeps the state holders themselves rather than
 * their values, so edits made after it is built are still seen when it runs. The capability flags
 * are plain Booleans, so they keep whatever values they had when the object was created.
 */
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

// Applies the edited settings and stores in languageChanged whether the app language changed.
internal class SettingsScreenPerformSave(
    private val languageChanged: Ref.BooleanRef,
    private val canManualMode: Boolean,
    private val settings: SettingsDataStore,
    private val canAdvancedTriggers: Boolean,
    private val canCustomizeListen: Boolean,
    private val canCustomizeFade: Boolean,
    private val app: AlraRioApp,
    private val autoPlaybackOnUiDelegate: MutableState<Boolean>,
    private val speakTrackNamesUiDelegate: MutableState<Boolean>,
    private val factNotificationsUiDelegate: MutableState<Boolean>,
    private val appLanguageUiDelegate: MutableState<AppLanguage>,
    private val appLanguageDelegate: State<AppLanguage>,
    private val elevenLabsVoiceUiDelegate: MutableState<ElevenLabsVoice>,
    private val triggerModeUiDelegate: MutableState<TriggerMode>,
    private val specificArtistsUiDelegate: MutableState<Set<String>>,
    private val specificGenresUiDelegate: MutableState<Set<String>>,
    private val nInputDelegate: MutableState<String>,
    private val canCustomizeEveryN: Boolean,
    private val sameTrackInputDelegate: MutableState<String>,
    private val countListenEnabledUiDelegate: MutableState<Boolean>,
    private val listenSecondsInputDelegate: MutableState<String>,
    private val countTrackListenSecondsDelegate: State<Int>,
    private val musicFadeInputDelegate: MutableState<String>,
    private val storyNarratorUiDelegate: MutableState<StoryNarrator>,
    private val serverTtsProviderUiDelegate: MutableState<ServerTtsProvider>,
    private val edgeVoicePresetUiDelegate: MutableState<EdgeVoicePreset>,
    private val ttsVoiceUiDelegate: MutableState<TtsVoice>,
    private val ttsGenderUiDelegate: MutableState<TtsGender>,
    private val ttsEmotionUiDelegate: MutableState<TtsEmotion>,
    private val ttsSpeedUiDelegate: MutableState<TtsSpeed>,
    private val storyLengthUiDelegate: MutableState<StoryLength>,
    private val userTtsBillingUiDelegate: MutableState<UserTtsBilling>,
    private val yandexKeyInputDelegate: MutableState<String>,
    private val yandexFolderInputDelegate: MutableState<String>,
    private val llmProviderUiDelegate: MutableState<LlmProvider>,
    private val groqModelUiDelegate: MutableState<GroqModel>,
    private val geminiModelUiDelegate: MutableState<GeminiModel>,
    private val openRouterModelUiDelegate: MutableState<OpenRouterModel>,
    private val groqInputDelegate: MutableState<String>,
    private val geminiInputDelegate: MutableState<String>,
    private val openRouterInputDelegate: MutableState<String>,
    private val localBackendUrlInputDelegate: MutableState<String>,
    private val localUrlInputDelegate: MutableState<String>,
    private val localModelInputDelegate: MutableState<String>,
    private val groqCustomInputDelegate: MutableState<String>,
    private val openRouterCustomInputDelegate: MutableState<String>,
    private val offlineCacheUiDelegate: MutableState<Boolean>,
) {
    // Being a suspend operator, the instance is called like a function but only from a coroutine
    // or another suspend function. The caller should read languageChanged only after this returns,
    // because the flag is written only once applySettingsDraft has produced its result. If
    // applySettingsDraft throws, the assignment never happens and element keeps its earlier value,
    // so a stale true or false can remain. Running it twice simply overwrites the flag with the
    // second result.
    suspend operator fun invoke() {
                                    // Every property is forwarded by name, with the Delegate
                                    // suffix dropped, so parameter order does not matter. A new
                                    // setting needs both a constructor property and an argument
                                    // here, or applySettingsDraft will not see it. appLanguage and
                                    // countTrackListenSeconds arrive as read-only State, so this
                                    // class cannot change them; all other holders are
                                    // MutableState. Text fields such as nInput, sameTrackInput,
                                    // listenSecondsInput and musicFadeInput are passed as raw
                                    // strings, so any parsing of them happens inside
                                    // applySettingsDraft. The can flags are the values captured
                                    // when the object was built, not values read at save time.
                                    languageChanged.element = applySettingsDraft(
                                        canManualMode = canManualMode,
                                        settings = settings,
                                        canAdvancedTriggers = canAdvancedTriggers,
                                        canCustomizeListen = canCustomizeListen,
                                        canCustomizeFade = canCustomizeFade,
                                        app = app,
                                        autoPlaybackOnUi = autoPlaybackOnUiDelegate,
                                        speakTrackNamesUi = speakTrackNamesUiDelegate,
                                        factNotificationsUi = factNotificationsUiDelegate,
                                        appLanguageUi = appLanguageUiDelegate,
                                        appLanguage = appLanguageDelegate,
                                        elevenLabsVoiceUi = elevenLabsVoiceUiDelegate,
                                        triggerModeUi = triggerModeUiDelegate,
                                        specificArtistsUi = specificArtistsUiDelegate,
                                        specificGenresUi = specificGenresUiDelegate,
                                        nInput = nInputDelegate,
                                        canCustomizeEveryN = canCustomizeEveryN,
                                        sameTrackInput = sameTrackInputDelegate,
                                        countListenEnabledUi = countListenEnabledUiDelegate,
                                        listenSecondsInput = listenSecondsInputDelegate,
                                        countTrackListenSeconds = countTrackListenSecondsDelegate,
                                        musicFadeInput = musicFadeInputDelegate,
                                        storyNarratorUi = storyNarratorUiDelegate,
                                        serverTtsProviderUi = serverTtsProviderUiDelegate,
                                        edgeVoicePresetUi = edgeVoicePresetUiDelegate,
                                        ttsVoiceUi = ttsVoiceUiDelegate,
                                        ttsGenderUi = ttsGenderUiDelegate,
                                        ttsEmotionUi = ttsEmotionUiDelegate,
                                        ttsSpeedUi = ttsSpeedUiDelegate,
                                        storyLengthUi = storyLengthUiDelegate,
                                        userTtsBillingUi = userTtsBillingUiDelegate,
                                        yandexKeyInput = yandexKeyInputDelegate,
                                        yandexFolderInput = yandexFolderInputDelegate,
                                        llmProviderUi = llmProviderUiDelegate,
                                        groqModelUi = groqModelUiDelegate,
                                        geminiModelUi = geminiModelUiDelegate,
                                        openRouterModelUi = openRouterModelUiDelegate,
                                        groqInput = groqInputDelegate,
                                        geminiInput = geminiInputDelegate,
                                        openRouterInput = openRouterInputDelegate,
                                        localBackendUrlInput = localBackendUrlInputDelegate,
                                        localUrlInput = localUrlInputDelegate,
                                        localModelInput = localModelInputDelegate,
                                        groqCustomInput = groqCustomInputDelegate,
                                        openRouterCustomInput = openRouterCustomInputDelegate,
                                        offlineCacheUi = offlineCacheUiDelegate,
                                    )
    }
}
