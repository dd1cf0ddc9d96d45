/*
 * Builds the settings screen around a SettingsDraft, which holds one Compose state per field and
 * is filled once from SettingsDataStore when the screen enters composition. Every section's rows
 * and fields write only into that draft. The Save button and the save-and-test button pass all
 * draft states, plus the tier flags taken from TierAccess, to performSaveSettings and
 * SettingsConnectionTest; both buttons stay disabled until the draft is seeded. Each section tags
 * itself with an anchor key that records its root bounds for the spotlight overlay and its top for
 * scrolling. A pending tour then steps through those anchors.
 */
package com.alrario.app.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.alrario.app.AlraRioApp
import com.alrario.app.R
import com.alrario.app.data.local.SettingsDataStore
import com.alrario.app.data.local.trialBannerDismissedIds
import com.alrario.app.data.remote.ConnectionCheckResult
import com.alrario.app.data.remote.LanguageSwitchPolicyResponse
import com.alrario.app.domain.AppLanguage
import com.alrario.app.domain.EdgeVoicePreset
import com.alrario.app.domain.ElevenLabsVoice
import com.alrario.app.domain.GeminiModel
import com.alrario.app.domain.GroqModel
import com.alrario.app.domain.LlmProvider
import com.alrario.app.domain.OfflinePackUiState
import com.alrario.app.domain.OpenRouterModel
import com.alrario.app.domain.ResolvedAppLanguage
import com.alrario.app.domain.ServerTtsProvider
import com.alrario.app.domain.StoryLength
import com.alrario.app.domain.StoryNarrator
import com.alrario.app.domain.TierAccess
import com.alrario.app.domain.TriggerMode
import com.alrario.app.domain.TtsEmotion
import com.alrario.app.domain.TtsGender
import com.alrario.app.domain.TtsSpeed
import com.alrario.app.domain.TtsVoice
import com.alrario.app.domain.UserTtsBilling
import com.alrario.app.domain.toApiCode
import com.alrario.app.ui.components.AlraRioBackground
import com.alrario.app.ui.components.PrimaryStoryButton
import com.alrario.app.ui.components.SecondaryStoryButton
import com.alrario.app.ui.components.TextStoryButton
import com.alrario.app.ui.components.TrialUi
import com.alrario.app.ui.theme.creamText
import com.alrario.app.ui.theme.glassBorder
import com.alrario.app.ui.theme.goldBright
import com.alrario.app.ui.theme.mutedLavender
import com.alrario.app.ui.tour.SettingsTourSpotlightOverlay
import com.alrario.app.ui.tour.settingsTourSteps
import com.alrario.app.ui.uiLabel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * The settings screen's draft: one state per edited field, seeded from the store, written only by a
 * save; Save and the connection test wait for [seeded], so defaults never overwrite stored values.
 */
internal class SettingsDraft {
    /**
     * Each default below is only a placeholder shown until seed replaces it with the stored value.
     */
    val autoPlaybackOnUi = mutableStateOf(true)
    val speakTrackNamesUi = mutableStateOf(false)
    val factNotificationsUi = mutableStateOf(false)
    /**
     * appLanguageUi is the choice being edited, while appLanguage keeps the stored language. Both
     * start equal after seed and are passed separately to the save and the test.
     */
    val appLanguageUi = mutableStateOf(AppLanguage.SYSTEM)
    val appLanguage = mutableStateOf(AppLanguage.SYSTEM)
    val elevenLabsVoiceUi = mutableStateOf(ElevenLabsVoice.entries.first())
    val triggerModeUi = mutableStateOf(TriggerMode.EVERY_N)
    val specificArtistsUi = mutableStateOf(emptySet<String>())
    val specificGenresUi = mutableStateOf(emptySet<String>())
    /**
     * Numeric settings are held as text so a half-typed or empty field survives recomposition;
     * num() parses them only for labels.
     */
    val nInput = mutableStateOf("")
    val sameTrackInput = mutableStateOf("")
    val countListenEnabledUi = mutableStateOf(false)
    val listenSecondsInput = mutableStateOf("")
    /**
     * The stored listen time as a number, used as the label fallback while listenSecondsInput is
     * not a number.
     */
    val countTrackListenSeconds = mutableStateOf(0)
    val musicFadeInput = mutableStateOf("")
    val storyNarratorUi = mutableStateOf(StoryNarrator.AUTO)
    val serverTtsProviderUi = mutableStateOf(ServerTtsProvider.entries.first())
    val edgeVoicePresetUi = mutableStateOf(EdgeVoicePreset.entries.first())
    val ttsVoiceUi = mutableStateOf(TtsVoice.entries.first())
    val ttsGenderUi = mutableStateOf(TtsGender.entries.first())
    val ttsEmotionUi = mutableStateOf(TtsEmotion.entries.first())
    val ttsSpeedUi = mutableStateOf(TtsSpeed.entries.first())
    val storyLengthUi = mutableStateOf(StoryLength.entries.first())
    val userTtsBillingUi = mutableStateOf(UserTtsBilling.SERVER)
    val yandexKeyInput = mutableStateOf("")
    val yandexFolderInput = mutableStateOf("")
    val llmProviderUi = mutableStateOf(LlmProvider.entries.first())
    val groqModelUi = mutableStateOf(GroqModel.entries.first())
    val geminiModelUi = mutableStateOf(GeminiModel.entries.first())
    val openRouterModelUi = mutableStateOf(OpenRouterModel.entries.first())
    val groqInput = mutableStateOf("")
    val geminiInput = mutableStateOf("")
    val openRouterInput = mutableStateOf("")
    val localBackendUrlInput = mutableStateOf("")
    val localUrlInput = mutableStateOf("")
    val localModelInput = mutableStateOf("")
    val groqCustomInput = mutableStateOf("")
    val openRouterCustomInput = mutableStateOf("")
    val offlineCacheUi = mutableStateOf(false)
    /**
     * Becomes true only at the end of seed. It gates both action buttons and rekeys SetField's
     * text.
     */
    val seeded = mutableStateOf(false)

    /** Reads every field's current stored value once. */
    suspend fun seed(s: SettingsDataStore) {
        // Each read takes only the first emission of its flow, so store changes after seeding are
        // not pulled into the draft.
        autoPlaybackOnUi.value = s.autoIntercept.first()
        speakTrackNamesUi.value = s.speakTrackNamesInVoiceover.first()
        factNotificationsUi.value = s.factNotificationsEnabled.first()
        // The stored language is read once and copied into the edited choice, so both start from
        // the same value.
        appLanguage.value = s.appLanguage.first()
        appLanguageUi.value = appLanguage.value
        elevenLabsVoiceUi.value = s.elevenLabsVoice.first()
        triggerModeUi.value = s.triggerMode.first()
        specificArtistsUi.value = s.specificArtists.first()
        specificGenresUi.value = s.specificGenres.first()
        // Integers are turned into text for the fields, for example a stored 5 becomes "5".
        nInput.value = s.everyNTracks.first().toString()
        sameTrackInput.value = s.sameTrackStoryEveryN.first().toString()
        countListenEnabledUi.value = s.countTrackListenEnabled.first()
        // The listen time is kept both as the number and as its field text.
        countTrackListenSeconds.value = s.countTrackListenSeconds.first()
        listenSecondsInput.value = countTrackListenSeconds.value.toString()
        musicFadeInput.value = s.musicFadeSeconds.first().toString()
        storyNarratorUi.value = s.storyNarrator.first()
        serverTtsProviderUi.value = s.serverTtsProvider.first()
        edgeVoicePresetUi.value = s.edgeVoicePreset.first()
        ttsVoiceUi.value = s.ttsVoice.first()
        ttsGenderUi.value = s.ttsGender.first()
        ttsEmotionUi.value = s.ttsEmotion.first()
        ttsSpeedUi.value = s.ttsSpeed.first()
        storyLengthUi.value = s.storyLength.first()
        userTtsBillingUi.value = s.userTtsBilling.first()
        yandexKeyInput.value = s.yandexApiKey.first()
        yandexFolderInput.value = s.yandexFolderId.first()
        llmProviderUi.value = s.llmProvider.first()
        groqModelUi.value = s.groqModel.first()
        geminiModelUi.value = s.geminiModel.first()
        openRouterModelUi.value = s.openRouterModel.first()
        groqInput.value = s.groqApiKey.first()
        geminiInput.value = s.geminiApiKey.first()
        openRouterInput.value = s.openRouterApiKey.first()
        localBackendUrlInput.value = s.backendUrl.first()
        localUrlInput.value = s.localOllamaUrl.first()
        localModelInput.value = s.localOllamaModel.first()
        groqCustomInput.value = s.groqCustomModel.first()
        openRouterCustomInput.value = s.openRouterCustomModel.first()
        offlineCacheUi.value = s.offlineAudioCacheEnabled.first()
        // Set last so that nothing reading seeded sees a half-filled draft.
        seeded.value = true
    }
}

/**
 * Field labels for the Yandex key and folder inputs, resolved from string resources with the given
 * context.
 */
internal fun yandexKeyLabel(context: Context): String = context.getString(R.string.settings_yandex_api_key)

internal fun yandexFolderLabel(context: Context): String = context.getString(R.string.settings_yandex_folder_id)

/** Marks the trial banner milestone [day] as seen, so it shows once. */
internal suspend fun recordTrialMilestone(settings: SettingsDataStore, day: Int) {
    settings.dismissTrialBannerMilestone(day)
}

/**
 * The settings screen (route `settings`): every section edits [SettingsDraft]; Save writes it,
 * leaving syncs with the server, and a pending tour runs over it.
 */
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    onOpenAccountBilling: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // The application object must be AlraRioApp; the cast throws otherwise.
    val app = context.applicationContext as AlraRioApp
    val settings = app.settingsDataStore
    val scope = rememberCoroutineScope()
    // Kept with remember, so edits survive recomposition. If the composition is recreated, the
    // draft starts fresh and is seeded again by the effect below.
    val d = remember { SettingsDraft() }
    // billingStatus is a StateFlow; a null value means no status is known yet, which keeps every
    // tier-gated control disabled.
    val billing = app.storyRepository.billingStatus.collectAsState()
    // Starts as the empty string until the store's first emission; only the dev tier section reads
    // it.
    val backendUrl = settings.backendUrl.collectAsState("")
    val languageSwitchToEn = remember { mutableStateOf<LanguageSwitchPolicyResponse?>(null) }
    // Null until the dismissed milestones are read, and showTrialBanner treats null as false, so
    // the banner cannot flash before the dismissed set is known.
    val trialDismissed = remember { mutableStateOf<Set<Int>?>(null) }
    // Runs once per entry into composition, in order: the draft is seeded before any network call,
    // so the buttons enable without waiting for the backend.
    LaunchedEffect(Unit) {
        d.seed(settings)
        trialDismissed.value = settings.trialBannerDismissedIds.first()
        // The policy is read before the tier, so a shown tier means both are known.
        languageSwitchToEn.value = runCatching {
            app.apiClient.fetchLanguageSwitch(settings.backendUrl.first(), ResolvedAppLanguage.EN.toApiCode()).policy
        }.getOrNull()
        // A failed quota refresh is ignored; any new status reaches the screen through
        // billingStatus.
        runCatching { app.storyRepository.refreshQuota() }
    }
    // DisposableEffect needs a DisposableEffectResult, so SettingsScreenOnDispose(app) must return
    // the handler that runs when the screen leaves composition.
    DisposableEffect(app) { SettingsScreenOnDispose(app) }

    // Nothing but the tier the backend reports opens premium settings; no answer keeps them locked.
    val access = TierAccess(billing.value?.tier)
    val canManualMode = access.canManualMode
    val canAdvancedTriggers = access.canAdvancedTriggers
    val canCustomizeListen = access.canCustomizeListen
    val canCustomizeFade = access.canCustomizeFade
    val canCustomizeEveryN = access.canCustomizeEveryN
    val canUseOfflineCache = access.canUseOfflineCache
    val premiumLike = TierAccess.isPremiumLike(billing.value?.tier)
    // Labels follow the language picked in the draft, not the stored one, so they switch as soon
    // as a language radio is tapped, before saving.
    val lang = d.appLanguageUi.value.resolve()

    val isSaving = remember { mutableStateOf(false) }
    val saveFeedback = remember { mutableStateOf<String?>(null) }
    val isChecking = remember { mutableStateOf(false) }
    val checkResult = remember { mutableStateOf<ConnectionCheckResult?>(null) }
    val checkSummary = remember { mutableStateOf<String?>(null) }
    val languageUpgradeHint = remember { mutableStateOf<String?>(null) }
    val showLanguageUpgradeDialog = remember { mutableStateOf(false) }
    // Rebuilt whenever the billing status changes, which resets the label to the override the
    // server reports.
    val devTierLabel = remember(billing.value) { mutableStateOf(billing.value?.devTierOverride) }
    val devTierFeedback = remember { mutableStateOf<String?>(null) }
    // Shows an empty OfflinePackUiState until the pack flow emits.
    val offlinePackState = OfflinePacks.uiState(app).collectAsState(OfflinePackUiState())

    val steps = remember(context) { settingsTourSteps(context) }
    val tourPending = settings.settingsTourPending.collectAsState(false)
    val tourStep = remember { mutableIntStateOf(0) }
    // A state map, so the overlay recomposes when a section's bounds change.
    val anchors = remember { mutableStateMapOf<String, Rect>() }
    // A plain map read only inside the scroll effect, so updating it never triggers recomposition.
    val anchorTops = remember { mutableMapOf<String, Int>() }
    val scroll = rememberScrollState()
    // onGloballyPositioned runs after every layout pass. Root bounds feed the spotlight, while the
    // y offset within the scrolling Column is the value scrollTo expects.
    fun Modifier.anchor(key: String) = onGloballyPositioned {
        anchors[key] = it.boundsInRoot()
        anchorTops[key] = it.positionInParent().y.toInt()
    }
    val tourOn = tourPending.value
    // Reruns when the tour turns on or the step changes. If the step's anchor has not been laid
    // out yet, no top is recorded and no scroll happens.
    LaunchedEffect(tourOn, tourStep.intValue) {
        if (tourOn) steps.getOrNull(tourStep.intValue)?.let { anchorTops[it.anchor] }?.let { scroll.scrollTo(it) }
    }
    // Only launches the store write marking the tour completed; the tour's visibility follows
    // settingsTourPending.
    val finishTour: () -> Unit = { scope.launch { settings.setSettingsTourCompleted(true) } }
    // One color set shared by every field; the disabled colors make tier-locked fields look muted.
    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = creamText,
        unfocusedTextColor = creamText,
        focusedBorderColor = goldBright,
        unfocusedBorderColor = glassBorder,
        focusedLabelColor = goldBright,
        unfocusedLabelColor = mutedLavender,
        disabledTextColor = mutedLavender,
        disabledBorderColor = glassBorder,
        disabledLabelColor = mutedLavender,
    )

    AlraRioBackground(modifier) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(scroll)
                .padding(16.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextStoryButton(context.getString(R.string.action_back), onBack)
                Text(context.getString(R.string.settings_title), style = MaterialTheme.typography.headlineSmall, color = creamText)
            }
            Column(Modifier.anchor("mode")) {
                Header(context.getString(R.string.settings_mode_section))
                // The mode section receives the draft's states themselves, so its controls edit
                // the draft directly like every other section.
                SettingsCollapsibleSectionContent(
                    d.autoPlaybackOnUi.value, context, canManualMode, d.autoPlaybackOnUi, d.factNotificationsUi,
                    d.speakTrackNamesUi, d.appLanguageUi, scope, settings, context, languageSwitchToEn,
                    languageUpgradeHint, showLanguageUpgradeDialog, onOpenAccountBilling,
                )
            }
            Column(Modifier.anchor("trigger")) {
                Header(context.getString(R.string.settings_trigger_mode))
                // Each trigger mode gets a radio row whose label comes from labelRes.
                TriggerMode.entries.forEach { mode ->
                    PreferenceRadioRow(
                        label = context.getString(mode.labelRes()),
                        selected = d.triggerModeUi.value == mode,
                        onSelect = { d.triggerModeUi.value = mode },
                        enabled = mode == TriggerMode.EVERY_N || if (mode == TriggerMode.MANUAL) canManualMode else canAdvancedTriggers,
                    )
                }
                // The label echoes the typed value, or TriggerRules.DEFAULT_N while the text is
                // not a number; for example "4.6" shows 5.
                Field(d.nInput, context.getString(R.string.settings_every_n_tracks, d.nInput.num(TriggerRules.DEFAULT_N)), fieldColors, canCustomizeEveryN, number = true)
                // Passing seeded lets SetField rebuild its text from the seeded artists once
                // seeding finishes.
                SetField(d.specificArtistsUi, context.getString(R.string.settings_pick_artists), fieldColors, canAdvancedTriggers, d.seeded.value)
                SetField(d.specificGenresUi, context.getString(R.string.settings_pick_genres), fieldColors, canAdvancedTriggers, d.seeded.value)
                SettingSwitchRow(
                    context.getString(R.string.settings_count_listen_enabled),
                    d.countListenEnabledUi.value,
                    { d.countListenEnabledUi.value = it },
                    enabled = canCustomizeListen,
                )
                // Falls back to the stored listen seconds rather than a constant while the field
                // is not a number.
                Field(d.listenSecondsInput, context.getString(R.string.settings_count_listen_seconds, d.listenSecondsInput.num(d.countTrackListenSeconds.value)), fieldColors, canCustomizeListen, number = true)
                Hint(context.getString(if (canCustomizeListen) R.string.settings_count_listen_hint_premium else R.string.settings_count_listen_hint_free))
            }
            Column(Modifier.anchor("same_track")) {
                Header(context.getString(R.string.settings_same_track_section))
                Field(d.sameTrackInput, context.getString(R.string.settings_same_track_every_n, d.sameTrackInput.num(TriggerRules.DEFAULT_SAME_TRACK_EVERY_N)), fieldColors, canAdvancedTriggers, number = true)
            }
            Column(Modifier.anchor("music")) {
                Header(context.getString(R.string.settings_music_interrupt_section))
                // The fade label shows 0 while the field is not a number.
                Field(d.musicFadeInput, context.getString(R.string.settings_music_fade_seconds, d.musicFadeInput.num(0)), fieldColors, canCustomizeFade, number = true)
                Hint(context.getString(if (canCustomizeFade) R.string.settings_music_fade_hint else R.string.settings_music_fade_fixed_hint))
            }
            Column(Modifier.anchor("narrator")) {
                Header(context.getString(R.string.settings_narrator_section))
                Radios(StoryNarrator.entries, d.storyNarratorUi) { it.uiLabel(lang) }
                Header(context.getString(R.string.settings_tts_gender_section))
                Radios(TtsGender.entries, d.ttsGenderUi) { it.uiLabel(lang) }
            }
            Column(Modifier.anchor("voice")) {
                Header(context.getString(R.string.settings_voice_section))
                // User billing decides which voice choices appear: Edge needs server billing,
                // ElevenLabs also needs a premium-like tier, and Yandex shows under the user's own
                // billing or when Yandex is the server provider.
                val serverBilling = d.userTtsBillingUi.value == UserTtsBilling.SERVER
                // with makes the new SettingsSectionContent the receiver, so Content() resolves
                // against it while this Column's scope stays available.
                with(
                    SettingsSectionContent(
                        trialRemainingMs = billing.value?.takeIf { it.tier == "trial" }
                            ?.entitlement?.trialUntil?.let { it - System.currentTimeMillis() },
                        showTrialBanner = trialDismissed.value?.let { seen ->
                            billing.value?.entitlement?.trialUntil
                                ?.let { TrialUi.bannerMilestoneDays(it - System.currentTimeMillis()) } !in seen
                        } ?: false,
                        scope = scope,
                        settings = settings,
                        context = context,
                        showServerTtsProviderChoice = serverBilling && premiumLike,
                        resolvedDraftLang = lang,
                        serverTtsProviderUi = d.serverTtsProviderUi,
                        serverTtsProviderOptions = ServerTtsProvider.entries,
                        showEdgeVoices = serverBilling && d.serverTtsProviderUi.value == ServerTtsProvider.EDGE,
                        edgeVoicePresetUi = d.edgeVoicePresetUi,
                        showElevenLabsVoices = serverBilling && premiumLike &&
                            d.serverTtsProviderUi.value == ServerTtsProvider.ELEVENLABS,
                        elevenLabsVoiceUi = d.elevenLabsVoiceUi,
                        showYandexVoices = !serverBilling || d.serverTtsProviderUi.value == ServerTtsProvider.YANDEX,
                        ttsVoiceUi = d.ttsVoiceUi,
                        ttsEmotionUi = d.ttsEmotionUi,
                        ttsSpeedUi = d.ttsSpeedUi,
                        storyLengthUi = d.storyLengthUi,
                        userTtsBillingUi = d.userTtsBillingUi,
                        userTtsBillingOptions = UserTtsBilling.entries,
                        yandexKeyInput = d.yandexKeyInput,
                        yandexFolderInput = d.yandexFolderInput,
                        fieldColors = fieldColors,
                    ),
                ) { Content() }
            }
            Column(Modifier.anchor("ai")) {
                Header(context.getString(R.string.settings_ai_section))
                // The server LLM text and hint appear only once a billing status is known.
                billing.value?.let {
                    Text(
                        context.getString(if (premiumLike) R.string.settings_server_llm_premium else R.string.settings_server_llm_free),
                        color = creamText,
                    )
                    Hint(context.getString(if (premiumLike) R.string.settings_server_llm_premium_hint else R.string.settings_server_llm_free_hint))
                }
                Hint(context.getString(R.string.settings_llm_provider))
                Radios(LlmProvider.entries, d.llmProviderUi) { it.uiLabel(lang) }
                // Only the selected provider's controls are shown. Values typed for other
                // providers stay in the draft and are still passed to save and test.
                when (d.llmProviderUi.value) {
                    LlmProvider.GROQ -> {
                        Radios(GroqModel.entries, d.groqModelUi) { it.uiLabel(lang) }
                        // The custom model field appears only while the CUSTOM model is selected.
                        if (d.groqModelUi.value == GroqModel.CUSTOM) {
                            Field(d.groqCustomInput, context.getString(R.string.settings_groq_custom_model), fieldColors)
                        }
                        // The key is masked on screen but stored in the draft as typed.
                        Field(d.groqInput, context.getString(R.string.settings_groq_api_key), fieldColors, secret = true)
                    }
                    LlmProvider.GEMINI -> {
                        Radios(GeminiModel.entries, d.geminiModelUi) { it.uiLabel() }
                        Field(d.geminiInput, context.getString(R.string.settings_gemini_api_key), fieldColors, secret = true)
                    }
                    LlmProvider.OPENROUTER -> {
                        Radios(OpenRouterModel.entries, d.openRouterModelUi) { it.uiLabel(lang) }
                        if (d.openRouterModelUi.value == OpenRouterModel.CUSTOM) {
                            Field(d.openRouterCustomInput, context.getString(R.string.settings_openrouter_custom_model), fieldColors)
                        }
                        Field(d.openRouterInput, context.getString(R.string.settings_api_key), fieldColors, secret = true)
                    }
                    LlmProvider.LOCAL -> {
                        Field(d.localBackendUrlInput, context.getString(R.string.settings_local_backend_url), fieldColors)
                        Field(d.localUrlInput, context.getString(R.string.settings_local_ollama_url), fieldColors)
                        Field(d.localModelInput, context.getString(R.string.settings_local_ollama_model), fieldColors)
                    }
                }
                SecondaryStoryButton(
                    text = context.getString(if (isChecking.value) R.string.settings_groq_checking else R.string.settings_groq_save_test),
                    enabled = d.seeded.value && !isChecking.value,
                    onClick = {
                        scope.launch {
                            // Arguments are positional, and many share a type, so swapping two of
                            // them still compiles; the order must match the constructor's
                            // parameters exactly.
                            SettingsConnectionTest(
                                context, settings, app, isChecking, checkResult, checkSummary, canManualMode,
                                canAdvancedTriggers, canCustomizeListen, canCustomizeFade, d.autoPlaybackOnUi,
                                d.speakTrackNamesUi, d.factNotificationsUi, d.appLanguageUi, d.appLanguage,
                                d.elevenLabsVoiceUi, d.triggerModeUi, d.specificArtistsUi, d.specificGenresUi,
                                d.nInput, canCustomizeEveryN, d.sameTrackInput, d.countListenEnabledUi,
                                d.listenSecondsInput, d.countTrackListenSeconds, d.musicFadeInput, d.storyNarratorUi,
                                d.serverTtsProviderUi, d.edgeVoicePresetUi, d.ttsVoiceUi, d.ttsGenderUi,
                                d.ttsEmotionUi, d.ttsSpeedUi, d.storyLengthUi, d.userTtsBillingUi, d.yandexKeyInput,
                                d.yandexFolderInput, d.llmProviderUi, d.groqModelUi, d.geminiModelUi,
                                d.openRouterModelUi, d.groqInput, d.geminiInput, d.openRouterInput,
                                d.localBackendUrlInput, d.localUrlInput, d.localModelInput, d.groqCustomInput,
                                d.openRouterCustomInput, d.offlineCacheUi,
                            ).run()
                        }
                    },
                )
                checkSummary.value?.let { Hint(it) }
            }
            // Comparing with true also covers a missing billing status.
            if (billing.value?.devTierSwitchEnabled == true) {
                Header(context.getString(R.string.settings_dev_tier_section))
                // DevTierSettingsContent returns a ColumnScope function, which is invoked here
                // with this Column's scope.
                DevTierSettingsContent(context, devTierLabel, devTierFeedback, scope, app, backendUrl)(this)
            }
            Header(context.getString(R.string.settings_offline_pack_title))
            // The offline cache switch is locked unless the tier allows the offline cache.
            SettingSwitchRow(
                context.getString(R.string.settings_offline_cache),
                d.offlineCacheUi.value,
                { d.offlineCacheUi.value = it },
                enabled = canUseOfflineCache,
            )
            Hint(context.getString(R.string.settings_offline_cache_hint))
            // Invoked with this Column's scope, the same way as the dev tier content.
            OfflinePackSettingsContent(canUseOfflineCache, scope, app, offlinePackState)(this)
            Spacer(Modifier.height(16.dp))
            PrimaryStoryButton(
                text = context.getString(if (isSaving.value) R.string.settings_saving else R.string.action_save),
                enabled = d.seeded.value && !isSaving.value,
                modifier = Modifier.fillMaxWidth(),
                onClick = {
                    scope.launch {
                        // The saved message is resolved here and passed in first; the remaining
                        // positional arguments carry the same ordering risk as the connection
                        // test's.
                        performSaveSettings(
                            context.getString(R.string.settings_saved), context, isSaving, saveFeedback, settings,
                            canManualMode, canAdvancedTriggers, canCustomizeListen, canCustomizeFade, app,
                            d.autoPlaybackOnUi, d.speakTrackNamesUi, d.factNotificationsUi, d.appLanguageUi,
                            d.appLanguage, d.elevenLabsVoiceUi, d.triggerModeUi, d.specificArtistsUi,
                            d.specificGenresUi, d.nInput, canCustomizeEveryN, d.sameTrackInput,
                            d.countListenEnabledUi, d.listenSecondsInput, d.countTrackListenSeconds,
                            d.musicFadeInput, d.storyNarratorUi, d.serverTtsProviderUi, d.edgeVoicePresetUi,
                            d.ttsVoiceUi, d.ttsGenderUi, d.ttsEmotionUi, d.ttsSpeedUi, d.storyLengthUi,
                            d.userTtsBillingUi, d.yandexKeyInput, d.yandexFolderInput, d.llmProviderUi,
                            d.groqModelUi, d.geminiModelUi, d.openRouterModelUi, d.groqInput, d.geminiInput,
                            d.openRouterInput, d.localBackendUrlInput, d.localUrlInput, d.localModelInput,
                            d.groqCustomInput, d.openRouterCustomInput, d.offlineCacheUi,
                        )
                    }
                },
            )
            saveFeedback.value?.let { Hint(it) }
            Spacer(Modifier.height(32.dp))
        }
        // Drawn after the scrolling Column inside the background, so it sits on top. The highlight
        // is null while the step's anchor has no recorded bounds.
        SettingsTourSpotlightOverlay(
            highlightRect = steps.getOrNull(tourStep.intValue)?.let { anchors[it.anchor] },
            stepIndex = tourStep.intValue,
            steps = steps,
            onNext = { if (tourStep.intValue < steps.lastIndex) tourStep.intValue++ else finishTour() },
            onSkip = finishTour,
            onControlsBottomChanged = {},
            visible = tourOn,
        )
    }
}

/**
 * An exhaustive when, so adding a TriggerMode entry fails to compile until it gets a label.
 */
private fun TriggerMode.labelRes(): Int = when (this) {
    TriggerMode.EVERY_N -> R.string.trigger_every_n
    TriggerMode.SPECIFIC_ARTISTS -> R.string.trigger_artists
    TriggerMode.SPECIFIC_GENRES -> R.string.trigger_genres
    TriggerMode.MANUAL -> R.string.mode_manual
}

/** The typed number for a label, or [fallback] while the text is no number. */
private fun MutableState<String>.num(fallback: Int): Int = value.toFloatOrNull()?.roundToInt() ?: fallback

@Composable
private fun Header(text: String) {
    // Extra space above each header separates it from the previous section's controls.
    Spacer(Modifier.height(16.dp))
    Text(text, style = MaterialTheme.typography.titleMedium, color = goldBright)
    Spacer(Modifier.height(4.dp))
}

@Composable
private fun Hint(text: String) = Text(text, style = MaterialTheme.typography.bodySmall, color = mutedLavender)

@Composable
private fun <T> Radios(options: List<T>, state: MutableState<T>, label: (T) -> String) = options.forEach {
    PreferenceRadioRow(label = label(it), selected = state.value == it, onSelect = { state.value = it })
}

@Composable
private fun Field(
    state: MutableState<String>,
    label: String,
    colors: TextFieldColors,
    enabled: Boolean = true,
    secret: Boolean = false,
    number: Boolean = false,
) {
    // The number keyboard is only a hint, and text can still contain non-digits, which is why
    // labels parse through num().
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(label) },
        enabled = enabled,
        singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = if (number) KeyboardOptions(keyboardType = KeyboardType.Number) else KeyboardOptions.Default,
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        shape = RoundedCornerShape(14.dp),
        colors = colors,
    )
}

/** A comma-separated text field over a set of names. */
@Composable
private fun SetField(state: MutableState<Set<String>>, label: String, colors: TextFieldColors, enabled: Boolean, seeded: Boolean) {
    // Keyed on seeded, so the text is built from the default set first and rebuilt from the stored
    // set when seeding finishes; later edits in the field keep their text.
    val text = remember(seeded) { mutableStateOf(state.value.joinToString(", ")) }
    Field(text, label, colors, enabled)
    // On every text change, the text is split on commas, trimmed, stripped of empty entries and
    // deduplicated: " Muse, ,Queen , Muse" becomes {"Muse", "Queen"}.
    LaunchedEffect(text.value) { state.value = text.value.split(',').map { it.trim() }.filter { it.isNotEmpty() }.toSet() }
}
