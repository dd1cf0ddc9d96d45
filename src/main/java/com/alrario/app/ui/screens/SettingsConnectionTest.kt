/*
 * Runs the settings screen's connection check as one suspend call. The draft is written through
 * applySettingsDraft, and then the text inputs decide whether the selected LLM provider is set up
 * well enough to test. If it is, the backend token and API client cache are cleared and the story
 * repository checks the connections. Progress and outcome go back through three Compose states the
 * caller owns: isChecking, checkResult and checkSummary. The constructor keeps the state holders
 * themselves, so run reads whatever values they hold when it is called, not when the object was
 * built.
 */
package com.alrario.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.alrario.app.AlraRioApp
import com.alrario.app.R
import com.alrario.app.data.local.SettingsDataStore
import com.alrario.app.data.remote.ConnectionCheckResult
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
import com.alrario.app.util.BackendUrlRules
import com.alrario.app.util.StoryLog
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.first

// Saves the settings draft, then checks the selected LLM provider and the backend.
internal class SettingsConnectionTest(
    private val context: Context,
    private val settings: SettingsDataStore,
    private val app: AlraRioApp,
    private val isChecking: MutableState<Boolean>,
    private val checkResult: MutableState<ConnectionCheckResult?>,
    private val checkSummary: MutableState<String?>,
    private val canManualMode: Boolean,
    private val canAdvancedTriggers: Boolean,
    private val canCustomizeListen: Boolean,
    private val canCustomizeFade: Boolean,
    private val autoPlaybackOnUi: MutableState<Boolean>,
    private val speakTrackNamesUi: MutableState<Boolean>,
    private val factNotificationsUi: MutableState<Boolean>,
    private val appLanguageUi: MutableState<AppLanguage>,
    private val appLanguage: State<AppLanguage>,
    private val elevenLabsVoiceUi: MutableState<ElevenLabsVoice>,
    private val triggerModeUi: MutableState<TriggerMode>,
    private val specificArtistsUi: MutableState<Set<String>>,
    private val specificGenresUi: MutableState<Set<String>>,
    private val nInput: MutableState<String>,
    private val canCustomizeEveryN: Boolean,
    private val sameTrackInput: MutableState<String>,
    private val countListenEnabledUi: MutableState<Boolean>,
    private val listenSecondsInput: MutableState<String>,
    private val countTrackListenSeconds: State<Int>,
    private val musicFadeInput: MutableState<String>,
    private val storyNarratorUi: MutableState<StoryNarrator>,
    private val serverTtsProviderUi: MutableState<ServerTtsProvider>,
    private val edgeVoicePresetUi: MutableState<EdgeVoicePreset>,
    private val ttsVoiceUi: MutableState<TtsVoice>,
    private val ttsGenderUi: MutableState<TtsGender>,
    private val ttsEmotionUi: MutableState<TtsEmotion>,
    private val ttsSpeedUi: MutableState<TtsSpeed>,
    private val storyLengthUi: MutableState<StoryLength>,
    private val userTtsBillingUi: MutableState<UserTtsBilling>,
    private val yandexKeyInput: MutableState<String>,
    private val yandexFolderInput: MutableState<String>,
    private val llmProviderUi: MutableState<LlmProvider>,
    private val groqModelUi: MutableState<GroqModel>,
    private val geminiModelUi: MutableState<GeminiModel>,
    private val openRouterModelUi: MutableState<OpenRouterModel>,
    private val groqInput: MutableState<String>,
    private val geminiInput: MutableState<String>,
    private val openRouterInput: MutableState<String>,
    private val localBackendUrlInput: MutableState<String>,
    private val localUrlInput: MutableState<String>,
    private val localModelInput: MutableState<String>,
    private val groqCustomInput: MutableState<String>,
    private val openRouterCustomInput: MutableState<String>,
    private val offlineCacheUi: MutableState<Boolean>,
) {
    // Must be called from a coroutine. It returns normally after both a skipped check and a failed
    // one, so callers learn the outcome only from checkResult and checkSummary.
    suspend fun run() {
        // Both previous outputs are cleared first, so a summary or result from an earlier run is
        // never shown beside the new spinner.
        isChecking.value = true
        checkResult.value = null
        checkSummary.value = null
        try {
            // The draft is saved before anything is tested, so the check below and the settings
            // store see the same values the user just entered.
            applySettingsDraft(
                canManualMode = canManualMode,
                settings = settings,
                canAdvancedTriggers = canAdvancedTriggers,
                canCustomizeListen = canCustomizeListen,
                canCustomizeFade = canCustomizeFade,
                app = app,
                autoPlaybackOnUi = autoPlaybackOnUi,
                speakTrackNamesUi = speakTrackNamesUi,
                factNotificationsUi = factNotificationsUi,
                appLanguageUi = appLanguageUi,
                appLanguage = appLanguage,
                elevenLabsVoiceUi = elevenLabsVoiceUi,
                triggerModeUi = triggerModeUi,
                specificArtistsUi = specificArtistsUi,
                specificGenresUi = specificGenresUi,
                nInput = nInput,
                canCustomizeEveryN = canCustomizeEveryN,
                sameTrackInput = sameTrackInput,
                countListenEnabledUi = countListenEnabledUi,
                listenSecondsInput = listenSecondsInput,
                countTrackListenSeconds = countTrackListenSeconds,
                musicFadeInput = musicFadeInput,
                storyNarratorUi = storyNarratorUi,
                serverTtsProviderUi = serverTtsProviderUi,
                edgeVoicePresetUi = edgeVoicePresetUi,
                ttsVoiceUi = ttsVoiceUi,
                ttsGenderUi = ttsGenderUi,
                ttsEmotionUi = ttsEmotionUi,
                ttsSpeedUi = ttsSpeedUi,
                storyLengthUi = storyLengthUi,
                userTtsBillingUi = userTtsBillingUi,
                yandexKeyInput = yandexKeyInput,
                yandexFolderInput = yandexFolderInput,
                llmProviderUi = llmProviderUi,
                groqModelUi = groqModelUi,
                geminiModelUi = geminiModelUi,
                openRouterModelUi = openRouterModelUi,
                groqInput = groqInput,
                geminiInput = geminiInput,
                openRouterInput = openRouterInput,
                localBackendUrlInput = localBackendUrlInput,
                localUrlInput = localUrlInput,
                localModelInput = localModelInput,
                groqCustomInput = groqCustomInput,
                openRouterCustomInput = openRouterCustomInput,
                offlineCacheUi = offlineCacheUi,
            )
            // The keys used for the readiness test and passed to checkConnections are the cleaned
            // forms, not the raw field text.
            val groq = ApiKeySanitizer.clean(groqInput.value)
            val gemini = ApiKeySanitizer.clean(geminiInput.value)
            val openRouter = ApiKeySanitizer.clean(openRouterInput.value)
            val backendUrl = localBackendUrlInput.value.trim().trimEnd('/')
            val provider = llmProviderUi.value
            // Each enum case is listed without an else branch, so adding an LlmProvider value will
            // not compile until it gets a rule here.
            val canTest = when (provider) {
                LlmProvider.GROQ -> groq.isNotBlank()
                LlmProvider.GEMINI -> gemini.isNotBlank()
                LlmProvider.OPENROUTER -> openRouter.isNotBlank()
                // The local provider needs two things: a backend URL that passes
                // BackendUrlRules.isLanBackend and a non-blank local model URL. Either one missing
                // skips the test.
                LlmProvider.LOCAL -> BackendUrlRules.isLanBackend(backendUrl) &&
                    localUrlInput.value.isNotBlank()
            }
            // When the provider is not configured, no network call is made. The summary tells the
            // user what is missing: the local setup for LOCAL, or an API key for the other
            // providers.
            if (!canTest) {
                checkSummary.value = if (provider == LlmProvider.LOCAL) {
                    context.getString(R.string.settings_llm_check_local)
                } else {
                    context.getString(R.string.settings_llm_check_api_key)
                }
                StoryLog.i("SETTINGS API test skipped: not configured for ${provider.id}")
                // This early return still goes through finally, so isChecking is reset.
                return
            }
            StoryLog.i("SETTINGS API test start provider=${provider.id}")
            // The backend URL sent to the check is the value in the settings store, read once. The
            // trimmed text field above is used only for the readiness test.
            val backendForApp = settings.backendUrl.first()
            // The token and cache are dropped before the check. Otherwise the check could reuse
            // state built for the backend or keys that were in place before the draft was saved.
            app.backendAuthManager.invalidateToken()
            app.apiClient.invalidateCache()
            val result = app.storyRepository.checkConnections(
                activeProvider = llmProviderUi.value,
                groqKey = groq,
                geminiKey = gemini,
                openRouterKey = openRouter,
                geminiModel = geminiModelUi.value,
                groqModel = groqModelUi.value,
                customGroqModel = groqCustomInput.value,
                openRouterModel = openRouterModelUi.value,
                customOpenRouterModel = openRouterCustomInput.value,
                backendUrl = backendForApp,
                localModelUrl = localUrlInput.value,
                localModelName = localModelInput.value,
            )
            checkResult.value = result
            // The LLM result decides the summary whenever llmOk is known, even if the backend
            // failed; the full result stays in checkResult. The backend result is used only when
            // llmOk is null.
            checkSummary.value = when {
                // If the result carries no message of its own, a fixed string resource is shown
                // instead.
                result.llmOk == true -> result.llmMessage
                    ?: context.getString(R.string.settings_groq_test_ok)
                result.llmOk == false -> result.llmMessage
                    ?: context.getString(R.string.settings_groq_test_fail)
                // Example: llmOk null, backendOk true and backendMessage null give the success
                // string. llmOk null with backendOk false falls to else, which tries the LLM
                // message, then the backend message, then the failure string.
                result.backendOk -> result.backendMessage
                    ?: context.getString(R.string.settings_groq_test_ok)
                else -> result.llmMessage
                    ?: result.backendMessage
                    ?: context.getString(R.string.settings_groq_test_fail)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the broader catch below does not turn a cancelled
            // coroutine into a normal return with an error summary.
            throw e
        } catch (e: Exception) {
            StoryLog.e("SETTINGS API test failed: ${e.message}", e)
            // Any other exception becomes the summary text, so the user sees its message. The
            // failure string is used only when the message is null.
            checkSummary.value = e.message
                ?: context.getString(R.string.settings_groq_test_fail)
        } finally {
            // The spinner flag is cleared on every exit path: success, skip, error and
            // cancellation.
            isChecking.value = false
        }
    }
}
