/*
 * Keeps the app's settings in one Preferences DataStore file and wraps it in a class with one read
 * flow and one suspend setter per setting. Each read property builds a wrapper flow over
 * dataStore.data, so it emits the current snapshot first and then again after every committed
 * edit. Each setter runs a single DataStore.edit transaction, handing the MutablePreferences to a
 * helper function or an edit object. API-key setters write to SecureApiKeyStore first and then run
 * a preferences edit. The companion object holds every Preferences key, and each key's string name
 * is what identifies its value on disk.
 */
package com.alrario.app.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import com.alrario.app.util.StoryLog
import android.util.Base64
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import com.alrario.app.domain.AppLanguage
import com.alrario.app.domain.AppPowerMode
import com.alrario.app.domain.EdgeVoicePreset
import com.alrario.app.domain.ElevenLabsVoice
import com.alrario.app.domain.GeminiModel
import com.alrario.app.domain.GroqModel
import com.alrario.app.domain.LlmProvider
import com.alrario.app.domain.MusicInterruptionMode
import com.alrario.app.domain.OpenRouterModel
import com.alrario.app.domain.ServerTtsProvider
import com.alrario.app.domain.StoryLength
import com.alrario.app.domain.StoryNarrator
import com.alrario.app.domain.TriggerMode
import com.alrario.app.domain.TtsEmotion
import com.alrario.app.domain.TtsGender
import com.alrario.app.domain.TtsPlaybackEngine
import com.alrario.app.domain.TtsSpeed
import com.alrario.app.domain.TtsVoice
import com.alrario.app.domain.UserTtsBilling
import com.alrario.app.util.LocaleHelper
import java.security.SecureRandom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

/**
 * The preferencesDataStore delegate creates the DataStore once and reuses it, so every caller of
 * this property shares one instance. That matters because DataStore must not have two active
 * instances for the same file. The delegate is declared at top level so that no second delegate
 * for this file name can exist.
 */
internal val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "music_story_settings",
    corruptionHandler =
        ReplaceFileCorruptionHandler {
            // Runs when the stored file cannot be read as Preferences. The file is replaced with
            // the value returned below, so the store keeps working instead of failing every read.
            StoryLog.w("Settings DataStore corrupted — resetting to defaults")
            // An empty snapshot makes every flow fall back to its default. It also drops
            // everything else kept in this store, such as the auth token, account fields and tour
            // flags.
            emptyPreferences()
        },
)

/**
 * The app's settings: one flow per setting read from [dataStore], one suspend setter per write,
 * each running its edit inside [DataStore.edit]. API keys go to [secureApiKeyStore].
 */
class SettingsDataStore(val context: Context) {
    // Comes from the top-level delegate, so every SettingsDataStore instance in the process edits
    // and observes the same store.
    val dataStore: DataStore<Preferences> = context.settingsDataStore
    // Made per SettingsDataStore instance. readSecretsTransportKey locks on this object, so its
    // lock only serialises callers that share this instance.
    val secureApiKeyStore = SecureApiKeyStore(context)
    // Each access returns the store's data flow. Collecting it yields the latest snapshot first
    // and then a new one after every edit to any key.
    private val data get() = dataStore.data

    // Every getter builds a new wrapper object on each access. Two reads of the same property
    // therefore give distinct Flow instances over the same source.
    val appPowerMode: Flow<AppPowerMode> get() = AppPowerModeFlow(data)
    // Built on appPowerMode rather than on data, so it follows whatever mapping AppPowerModeFlow
    // applies to the stored mode.
    val powerOff: Flow<Boolean> get() = PowerOffFlow(appPowerMode)
    val autoIntercept: Flow<Boolean> get() = AutoInterceptFlow(data)
    val manualMode: Flow<Boolean> get() = ManualModeFlow(data)
    val factNotificationsEnabled: Flow<Boolean> get() = FactNotificationsEnabledFlow(data)
    val speakTrackNamesInVoiceover: Flow<Boolean> get() = SpeakTrackNamesInVoiceoverFlow(data)
    val appLanguage: Flow<AppLanguage> get() = AppLanguageFlow(data)
    val triggerMode: Flow<TriggerMode> get() = TriggerModeFlow(data)
    val specificArtists: Flow<Set<String>> get() = SpecificArtistsFlow(data)
    val specificGenres: Flow<Set<String>> get() = SpecificGenresFlow(data)
    val everyNTracks: Flow<Int> get() = EveryNTracksFlow(data)
    val sameTrackStoryEveryN: Flow<Int> get() = SameTrackStoryEveryNFlow(data)
    val countTrackListenEnabled: Flow<Boolean> get() = CountTrackListenEnabledFlow(data)
    val countTrackListenSeconds: Flow<Int> get() = CountTrackListenSecondsFlow(data)
    val countTrackListenEffectiveSeconds: Flow<Int> get() = CountTrackListenEffectiveSecondsFlow(data)
    val tracksSinceLastStory: Flow<Int> get() = TracksSinceLastStoryFlow(data)
    val suppressAutoStoryUntil: Flow<Long> get() = SuppressAutoStoryUntilFlow(data)
    val musicFadeSeconds: Flow<Float> get() = MusicFadeSecondsFlow(data)
    val musicInterruptionMode: Flow<MusicInterruptionMode> get() = MusicInterruptionModeFlow(data)
    val storyNarrator: Flow<StoryNarrator> get() = StoryNarratorFlow(data)
    val storyLength: Flow<StoryLength> get() = StoryLengthFlow(data)
    val ttsVoice: Flow<TtsVoice> get() = TtsVoiceFlow(data)
    val ttsGender: Flow<TtsGender> get() = TtsGenderFlow(data)
    val ttsEmotion: Flow<TtsEmotion> get() = TtsEmotionFlow(data)
    val ttsSpeed: Flow<TtsSpeed> get() = TtsSpeedFlow(data)
    val ttsPlaybackEngine: Flow<TtsPlaybackEngine> get() = TtsPlaybackEngineFlow(data)
    val userTtsBilling: Flow<UserTtsBilling> get() = UserTtsBillingFlow(data)
    val serverTtsProvider: Flow<ServerTtsProvider> get() = ServerTtsProviderFlow(data)
    val edgeVoicePreset: Flow<EdgeVoicePreset> get() = EdgeVoicePresetFlow(data)
    val elevenLabsVoice: Flow<ElevenLabsVoice> get() = ElevenLabsVoiceFlow(data)
    val llmProvider: Flow<LlmProvider> get() = LlmProviderFlow(data)
    val groqModel: Flow<GroqModel> get() = GroqModelFlow(data)
    val groqCustomModel: Flow<String> get() = GroqCustomModelFlow(data)
    val geminiModel: Flow<GeminiModel> get() = GeminiModelFlow(data)
    val openRouterModel: Flow<OpenRouterModel> get() = OpenRouterModelFlow(data)
    val openRouterCustomModel: Flow<String> get() = OpenRouterCustomModelFlow(data)
    val localOllamaUrl: Flow<String> get() = LocalOllamaUrlFlow(data)
    val localOllamaModel: Flow<String> get() = LocalOllamaModelFlow(data)
    // Unlike the other wrappers, these also receive this instance besides data. persistApiKey runs
    // a preferences edit after each secure write, so data emits a new snapshot whenever a key is
    // saved through this class.
    val groqApiKey: Flow<String> get() = GroqApiKeyFlow(data, this)
    val geminiApiKey: Flow<String> get() = GeminiApiKeyFlow(data, this)
    val openRouterApiKey: Flow<String> get() = OpenRouterApiKeyFlow(data, this)
    val yandexApiKey: Flow<String> get() = YandexApiKeyFlow(data, this)
    // The folder id is stored only as a plain preference: its wrapper gets no instance reference,
    // and setYandexFolderId is an ordinary edit.
    val yandexFolderId: Flow<String> get() = YandexFolderIdFlow(data)
    val saluteAuthKey: Flow<String> get() = SaluteAuthKeyFlow(data, this)

    // Renames the JVM getter of backendUrl. Without it, the getter and the explicit
    // getBackendUrl() below would both compile to getBackendUrl() with the same signature, causing
    // a platform declaration clash.
    @get:JvmName("backendUrlFlow")
    val backendUrl: Flow<String> get() = BackendUrlFlow(data)
    // Returns the same flow as the backendUrl property.
    fun getBackendUrl(): Flow<String> = backendUrl
    val devTierOverrideLocal: Flow<String> get() = DevTierOverrideLocalFlow(data)
    val syncCode: Flow<String> get() = SyncCodeFlow(data)
    val settingsSyncedAt: Flow<Long> get() = SettingsSyncedAtFlow(data)
    val accountLinked: Flow<Boolean> get() = AccountLinkedFlow(data)
    val accountEmail: Flow<String> get() = AccountEmailFlow(data)
    // An absent token reads as an empty string.
    val authAccessToken: Flow<String> get() = data.map { it[KEY_AUTH_ACCESS_TOKEN].orEmpty() }
    // An absent expiry reads as 0L, which is earlier than any current epoch-millisecond time.
    val authExpiresAt: Flow<Long> get() = data.map { it[KEY_AUTH_EXPIRES_AT] ?: 0L }
    // An absent install id reads as an empty string, the same as the token.
    val installId: Flow<String> get() = data.map { it[KEY_AUTH_INSTALL_ID].orEmpty() }
    val radioModeOnboardingCompleted: Flow<Boolean> get() = RadioModeOnboardingCompletedFlow(data)
    val settingsTourCompleted: Flow<Boolean> get() = SettingsTourCompletedFlow(data)
    val settingsTourPending: Flow<Boolean> get() = SettingsTourPendingFlow(data)
    val firstAutoStoryCompleted: Flow<Boolean> get() = FirstAutoStoryCompletedFlow(data)
    val trialExpiredUpsellShown: Flow<Boolean> get() = TrialExpiredUpsellShownFlow(data)
    val offlineAudioCacheEnabled: Flow<Boolean> get() = OfflineAudioCacheEnabledFlow(data)
    val offlineCachePurgeVersion: Flow<Int> get() = OfflineCachePurgeVersionFlow(data)
    val offlinePackPhase: Flow<String> get() = OfflinePackPhaseFlow(data)
    val offlinePackSessionId: Flow<Long> get() = OfflinePackSessionIdFlow(data)

    /** Runs [block], a group of setter calls, off the main thread. */
    suspend fun runBatchSettingsUpdate(block: suspend () -> Unit) = withContext(Dispatchers.IO) { block() }

    // The expression-bodied setters return the Preferences snapshot that edit commits. If the edit
    // block throws, nothing is written and the exception reaches the caller. Here
    // setAppPowerMode(it, mode) takes two arguments, so it resolves to another function rather
    // than recursing into this one-argument member.
    suspend fun setAppPowerMode(mode: AppPowerMode) = dataStore.edit { setAppPowerMode(it, mode) }
    suspend fun setAutoPlayback(autoEnabled: Boolean) = dataStore.edit { setAutoPlaybackMode(it, autoEnabled) }
    suspend fun setFactNotificationsEnabled(enabled: Boolean) = dataStore.edit { it.applyFactNotificationsEnabled(enabled) }
    // The edit object is passed straight to edit instead of a lambda, so it must itself be the
    // suspend (MutablePreferences) -> Unit block.
    suspend fun setSpeakTrackNames(enabled: Boolean) = dataStore.edit(SetSpeakTrackNamesInVoiceoverEdit(enabled))

    /** Also kept for the next start, which reads the language before the store. */
    suspend fun setAppLanguage(language: AppLanguage) {
        // The two-argument call resolves to a different setAppLanguage than this one-parameter
        // member.
        dataStore.edit { setAppLanguage(it, language) }
        // Runs only after the store edit completes. If the edit throws, this line is never
        // reached, so the boot copy is not updated.
        LocaleHelper.persistLanguageForBoot(context, language)
    }

    // The trigger, listen and fade setters take the tier's permission: without it nothing is written.
    suspend fun setTriggerMode(mode: TriggerMode, allowed: Boolean = true) {
        // With allowed false the function simply returns: nothing is written and the caller gets
        // no signal. The default of true makes callers that don't pass a permission write
        // unconditionally. Unlike the expression-bodied setters, these gated setters return Unit.
        if (allowed) dataStore.edit { it.applyTriggerMode(mode) }
    }
    suspend fun setSpecificArtists(artists: Set<String>, allowed: Boolean = true) {
        if (allowed) dataStore.edit { it.applySpecificArtists(artists) }
    }
    suspend fun setSpecificGenres(genres: Set<String>, allowed: Boolean = true) {
        if (allowed) dataStore.edit { it.applySpecificGenres(genres) }
    }
    suspend fun setTriggerEveryNTracks(n: Int, allowed: Boolean = true) {
        if (allowed) dataStore.edit { it.applyEveryNTracks(n) }
    }
    suspend fun setTriggerSameTrackStories(n: Int, allowed: Boolean = true) {
        if (allowed) dataStore.edit(SetSameTrackStoryEveryNEdit(n))
    }
    suspend fun setCountTrackListenEnabled(enabled: Boolean, allowed: Boolean = true) {
        if (allowed) dataStore.edit { it.applyCountTrackAfterListenEnabled(enabled) }
    }
    suspend fun setCountTrackListenSeconds(seconds: Int, allowed: Boolean = true) {
        if (allowed) dataStore.edit { it.applyCountTrackAfterListenSeconds(seconds) }
    }
    suspend fun setMusicFadeSeconds(seconds: Float, allowed: Boolean = true) {
        // Inside the lambda the receiver is MutablePreferences, so it.setMusicFadeSeconds resolves
        // to a function on that type, not a recursive call to this member. The same holds for the
        // it.set... calls in setMusicInterruptionMode, setLlmProvider and setGroqModel.
        if (allowed) dataStore.edit { it.setMusicFadeSeconds(seconds) }
    }

    // The counter is written as given, without a permission check.
    suspend fun setTracksSinceLastStory(count: Int) = dataStore.edit { it.applyTracksSinceLastStory(count) }
    suspend fun setMusicInterruptionMode(mode: MusicInterruptionMode) = dataStore.edit { it.setMusicInterruptionMode(mode) }
    suspend fun setStoryNarrator(narrator: StoryNarrator) = dataStore.edit { it.applyStoryNarrator(narrator) }
    suspend fun setStoryLength(length: StoryLength) = dataStore.edit { it.applyStoryLength(length) }
    // Some setters pass the preferences as the first argument to a helper, and others call an
    // extension on it. Both forms run inside the same single edit transaction.
    suspend fun setTtsVoice(voice: TtsVoice) = dataStore.edit { applyTtsVoice(it, voice) }
    suspend fun setTtsGender(gender: TtsGender) = dataStore.edit { it.applyTtsGender(gender) }
    suspend fun setTtsEmotion(emotion: TtsEmotion) = dataStore.edit { it.applyTtsEmotion(emotion) }
    suspend fun setTtsSpeed(speed: TtsSpeed) = dataStore.edit { applyTtsSpeed(it, speed) }
    suspend fun setTtsPlaybackEngine(engine: TtsPlaybackEngine) = dataStore.edit { applyTtsPlaybackEngine(it, engine) }
    suspend fun setUserTtsBilling(billing: UserTtsBilling) = dataStore.edit { applyUserTtsBilling(it, billing) }
    suspend fun setServerTtsProvider(provider: ServerTtsProvider) = dataStore.edit(SetServerTtsProviderEdit(provider))
    suspend fun setEdgeVoicePreset(preset: EdgeVoicePreset) = dataStore.edit { it.applyEdgeVoicePreset(preset) }
    suspend fun setElevenLabsVoice(voice: ElevenLabsVoice) = dataStore.edit { it.applyElevenLabsVoice(voice) }
    suspend fun setLlmProvider(provider: LlmProvider) = dataStore.edit { it.setLlmProvider(provider) }
    suspend fun setGroqModel(model: GroqModel) = dataStore.edit { it.setGroqModel(model) }
    suspend fun setCustomGroqModel(modelId: String) = dataStore.edit { it.setGroqCustomModelId(modelId) }
    suspend fun setGeminiModel(model: GeminiModel) = dataStore.edit { it.applyGeminiModel(model) }
    suspend fun setOpenRouterModel(model: OpenRouterModel) = dataStore.edit(SetOpenRouterModelEdit(model))
    suspend fun setCustomOpenRouterModel(modelId: String) = dataStore.edit(SetOpenRouterCustomModelIdEdit(modelId))
    suspend fun setLocalLlmEndpoint(url: String) = dataStore.edit { it.setLocalOllamaUrl(url) }
    suspend fun setLocalLlmModel(model: String) = dataStore.edit { it.setLocalOllamaModel(model) }
    suspend fun setYandexFolderId(folderId: String) = dataStore.edit { applyYandexFolderId(it, folderId) }
    suspend fun setBackendUrl(url: String) = dataStore.edit { it.applyBackendUrl(url) }
    // A null tier is passed through to applyDevTierOverrideLocal as is.
    suspend fun setDevTierOverrideLocal(tier: String?) = dataStore.edit { it.applyDevTierOverrideLocal(tier) }

    // Each secure-store name is the same string as the name of the matching preference key in the
    // companion.
    suspend fun setGroqApiKey(key: String) = persistApiKey("groq_api_key", KEY_GROQ_API_KEY, key)
    suspend fun setGeminiApiKey(key: String) = persistApiKey("gemini_api_key", KEY_GEMINI_API_KEY, key)
    suspend fun setOpenRouterApiKey(key: String) = persistApiKey("openrouter_api_key", KEY_OPENROUTER_API_KEY, key)
    suspend fun setYandexKey(key: String) = persistApiKey("yandex_api_key", KEY_YANDEX_API_KEY, key)
    suspend fun setSaluteAuthKey(key: String) = persistApiKey("salute_auth_key", KEY_SALUTE_AUTH_KEY, key)

    // The secure write happens first. If it throws, the preferences edit never runs.
    private suspend fun persistApiKey(name: String, legacyKey: Preferences.Key<String>, value: String) {
        secureApiKeyStore.write(name, value)
        // persistApiKeyEdit receives only the preference key, not the value, so this path never
        // copies the secret into the preferences file.
        dataStore.edit { persistApiKeyEdit(it, legacyKey) }
    }

    /** The key story requests wrap client secrets with; made once per install. */
    fun readSecretsTransportKey(): String = synchronized(secureApiKeyStore) {
        // The read returns a String. An empty result is treated as "not created yet", and ifEmpty
        // then returns the newly made value, so the first caller gets exactly what was stored.
        secureApiKeyStore.read("secrets_transport_key", null).ifEmpty {
            // Thirty-two bytes come from SecureRandom.
            val bytes = ByteArray(32).also { SecureRandom().nextBytes(it) }
            // Base64 of 32 bytes is 44 characters: 11 groups of 4, with one '=' of padding.
            // NO_WRAP keeps the line terminator that the default flags would add out of the stored
            // key.
            Base64.encodeToString(bytes, Base64.NO_WRAP).also { secureApiKeyStore.write("secrets_transport_key", it) }
        }
    }

    suspend fun setSyncCode(code: String) = dataStore.edit { it.applySyncCode(code) }
    // Stores the caller's timestamp through markSettingsSyncedEdit; this method does not read the
    // clock.
    suspend fun markSettingsSynced(updatedAt: Long) = dataStore.edit { markSettingsSyncedEdit(it, updatedAt) }
    // The account setters below delegate to two- or three-argument helpers with the same names as
    // these members. The differing arity is what picks the helper over the member.
    suspend fun saveAccountProfile(profile: CachedAccountProfile) = dataStore.edit { saveAccountProfile(it, profile) }
    suspend fun setAccountDisplayName(name: String) = dataStore.edit { setAccountDisplayName(it, name) }
    suspend fun setAccountLinked(linked: Boolean) = dataStore.edit { setAccountLinked(it, linked) }
    suspend fun setAccountLoginGateCompleted(completed: Boolean) = dataStore.edit { setAccountLoginGateCompleted(it, completed) }
    // Clearing the session and clearing the auth token are separate edits. Calling both means two
    // transactions, and collectors can observe the state between them.
    suspend fun clearAccountSession() = dataStore.edit { clearAccountSessionEdit(it) }
    // The token and its expiry go into one edit, so readers never see a new token paired with an
    // old expiry.
    suspend fun saveAuthToken(token: String, expiresAtMs: Long) = dataStore.edit { saveAuthToken(it, token, expiresAtMs) }
    suspend fun clearAuthToken() = dataStore.edit { clearAuthTokenEdit(it) }
    suspend fun saveInstallId(installId: String) = dataStore.edit { saveInstallId(it, installId) }

    suspend fun setHomeTourCompleted(completed: Boolean) = dataStore.edit { it.setHomeTourCompleted(completed) }
    suspend fun setHomeTourPending(pending: Boolean) = dataStore.edit { it.setHomeTourPending(pending) }
    suspend fun setSettingsTourCompleted(completed: Boolean) = dataStore.edit(SetSettingsTourCompletedEdit(completed))
    suspend fun setSettingsTourPending(pending: Boolean) = dataStore.edit(SetSettingsTourPendingEdit(pending))
    suspend fun setRadioModeOnboardingCompleted(completed: Boolean) =
        dataStore.edit(SetRadioModeOnboardingCompletedEdit(completed))
    suspend fun setFirstAutoStoryCompleted(completed: Boolean) = dataStore.edit { it.applyFirstAutoStoryCompleted(completed) }
    suspend fun setTrialExpiredUpsellShown(shown: Boolean) = dataStore.edit { it.applyTrialExpiredUpsellShown(shown) }
    // The milestone is given in days as an Int and is handled entirely by
    // dismissTrialBannerMilestoneEdit.
    suspend fun dismissTrialBannerMilestone(milestoneDays: Int) = dataStore.edit { dismissTrialBannerMilestoneEdit(it, milestoneDays) }
    suspend fun setVoiceCliffBannerDismissed(dismissed: Boolean) = dataStore.edit { applyVoiceCliffBannerDismissed(it, dismissed) }

    suspend fun setOfflineAudioCacheEnabled(enabled: Boolean) = dataStore.edit { it.setOfflineAudioCacheEnabled(enabled) }
    // Takes a version code to store. Comparing it with the running version is left to callers.
    suspend fun setOfflineCachePurgeVersion(versionCode: Int) = dataStore.edit { it.setOfflineCachePurgeVersion(versionCode) }
    // The phase is free-form text. Nothing here restricts which strings are accepted.
    suspend fun setOfflinePackPhase(phase: String) = dataStore.edit(SetOfflinePackPhaseEdit(phase))
    suspend fun setOfflinePackSessionId(sessionId: Long) = dataStore.edit(SetOfflinePackSessionIdEdit(sessionId))

    companion object {
        // The tier names recognised for a local override. setDevTierOverrideLocal does not consult
        // this set itself.
        val DEV_TIER_VALUES = setOf("free", "trial", "premium")

        // Each key's string name is its on-disk identity. Renaming one leaves the old value unread
        // under the old name. Reading a name with a different value type than the one it was
        // stored with fails with a cast error. Enum-valued settings are all stored as strings.
        val KEY_APP_POWER_MODE = stringPreferencesKey("app_power_mode")
        val KEY_MONITOR_PAUSED_BY_USER = booleanPreferencesKey("monitor_paused_by_user")
        val KEY_AUTO_INTERCEPT = booleanPreferencesKey("auto_intercept")
        val KEY_MANUAL_MODE = booleanPreferencesKey("manual_mode")
        val KEY_FACT_NOTIFICATIONS_ENABLED = booleanPreferencesKey("fact_notifications_enabled")
        val KEY_SPEAK_TRACK_NAMES_IN_VOICEOVER = booleanPreferencesKey("speak_track_names_in_voiceover")
        val KEY_APP_LANGUAGE = stringPreferencesKey("app_language")
        val KEY_TRIGGER_MODE = stringPreferencesKey("trigger_mode")
        // The artist and genre filters are stored as string sets, so duplicates collapse and order
        // is not kept.
        val KEY_SPECIFIC_ARTISTS = stringSetPreferencesKey("specific_artists")
        val KEY_SPECIFIC_GENRES = stringSetPreferencesKey("specific_genres")
        val KEY_EVERY_N_TRACKS = intPreferencesKey("every_n_tracks")
        val KEY_SAME_TRACK_STORY_EVERY_N = intPreferencesKey("same_track_story_every_n")
        val KEY_COUNT_TRACK_LISTEN_ENABLED = booleanPreferencesKey("count_track_listen_enabled")
        val KEY_COUNT_TRACK_LISTEN_SECONDS = intPreferencesKey("count_track_listen_seconds")
        val KEY_TRACKS_SINCE_LAST_STORY = intPreferencesKey("tracks_since_last_story")
        // A long, matching the Long that suppressAutoStoryUntil emits.
        val KEY_SUPPRESS_AUTO_STORY_UNTIL = longPreferencesKey("suppress_auto_story_until")
        // The only float key. The fade length is kept in seconds.
        val KEY_MUSIC_FADE_SECONDS = floatPreferencesKey("music_fade_seconds")
        val KEY_MUSIC_INTERRUPTION_MODE = stringPreferencesKey("music_interruption_mode")
        val KEY_STORY_NARRATOR = stringPreferencesKey("story_narrator")
        val KEY_STORY_LENGTH = stringPreferencesKey("story_length")
        val KEY_TTS_VOICE = stringPreferencesKey("tts_voice")
        val KEY_TTS_GENDER = stringPreferencesKey("tts_gender")
        val KEY_TTS_EMOTION = stringPreferencesKey("tts_emotion")
        val KEY_TTS_SPEED = stringPreferencesKey("tts_speed")
        val KEY_TTS_PLAYBACK_ENGINE = stringPreferencesKey("tts_playback_engine")
        val KEY_USER_TTS_BILLING = stringPreferencesKey("user_tts_billing")
        val KEY_SERVER_TTS_PROVIDER = stringPreferencesKey("server_tts_provider")
        val KEY_EDGE_VOICE_PRESET = stringPreferencesKey("edge_voice_preset")
        val KEY_SILERO_VOICE_PRESET = stringPreferencesKey("silero_voice_preset")
        val KEY_ELEVENLABS_VOICE = stringPreferencesKey("elevenlabs_voice")
        val KEY_LLM_PROVIDER = stringPreferencesKey("llm_provider")
        val KEY_GROQ_MODEL = stringPreferencesKey("groq_model")
        val KEY_GROQ_CUSTOM_MODEL = stringPreferencesKey("groq_custom_model")
        val KEY_GEMINI_MODEL = stringPreferencesKey("gemini_model")
        val KEY_OPENROUTER_MODEL = stringPreferencesKey("openrouter_model")
        val KEY_OPENROUTER_CUSTOM_MODEL = stringPreferencesKey("openrouter_custom_model")
        val KEY_LOCAL_OLLAMA_URL = stringPreferencesKey("local_ollama_url")
        val KEY_LOCAL_OLLAMA_MODEL = stringPreferencesKey("local_ollama_model")
        // The API-key preference keys share their names with the secure-store entries written by
        // persistApiKey.
        val KEY_GROQ_API_KEY = stringPreferencesKey("groq_api_key")
        val KEY_GEMINI_API_KEY = stringPreferencesKey("gemini_api_key")
        val KEY_OPENROUTER_API_KEY = stringPreferencesKey("openrouter_api_key")
        val KEY_YANDEX_API_KEY = stringPreferencesKey("yandex_api_key")
        val KEY_YANDEX_FOLDER_ID = stringPreferencesKey("yandex_folder_id")
        val KEY_SALUTE_AUTH_KEY = stringPreferencesKey("salute_auth_key")
        // A long key kept next to the API-key names.
        val KEY_SECRETS_TOUCH = longPreferencesKey("secrets_touch")
        val KEY_BACKEND_URL = stringPreferencesKey("backend_url")
        val KEY_DEV_TIER_OVERRIDE_LOCAL = stringPreferencesKey("dev_tier_override_local")
        val KEY_SYNC_CODE = stringPreferencesKey("sync_code")
        val KEY_SETTINGS_SYNCED_AT = longPreferencesKey("settings_synced_at")
        val KEY_ACCOUNT_LINKED = booleanPreferencesKey("account_linked")
        val KEY_ACCOUNT_EMAIL = stringPreferencesKey("account_email")
        val KEY_ACCOUNT_ID = stringPreferencesKey("account_id")
        val KEY_ACCOUNT_PLAN = stringPreferencesKey("account_plan")
        val KEY_ACCOUNT_TELEGRAM_USERNAME = stringPreferencesKey("account_telegram_username")
        // The Telegram id is a long, while the Telegram username is a string.
        val KEY_ACCOUNT_TELEGRAM_ID = longPreferencesKey("account_telegram_id")
        val KEY_ACCOUNT_DISPLAY_NAME = stringPreferencesKey("account_display_name")
        val KEY_ACCOUNT_TRIAL_UNTIL = longPreferencesKey("account_trial_until")
        val KEY_ACCOUNT_PREMIUM_UNTIL = longPreferencesKey("account_premium_until")
        val KEY_ACCOUNT_LOGIN_GATE_COMPLETED = booleanPreferencesKey("account_login_gate_completed")
        val KEY_AUTH_ACCESS_TOKEN = stringPreferencesKey("auth_access_token")
        // Stored alongside the token by saveAuthToken in the same edit.
        val KEY_AUTH_EXPIRES_AT = longPreferencesKey("auth_expires_at")
        val KEY_AUTH_INSTALL_ID = stringPreferencesKey("auth_install_id")
        val KEY_HOME_TOUR_COMPLETED = booleanPreferencesKey("home_tour_completed")
        val KEY_HOME_TOUR_PENDING = booleanPreferencesKey("home_tour_pending")
        val KEY_SETTINGS_TOUR_COMPLETED = booleanPreferencesKey("settings_tour_completed")
        val KEY_SETTINGS_TOUR_PENDING = booleanPreferencesKey("settings_tour_pending")
        val KEY_RADIO_MODE_ONBOARDING_COMPLETED = booleanPreferencesKey("radio_mode_onboarding_completed")
        val KEY_FIRST_AUTO_STORY_COMPLETED = booleanPreferencesKey("first_auto_story_completed")
        val KEY_TRIAL_EXPIRED_UPSELL_SHOWN = booleanPreferencesKey("trial_expired_upsell_shown")
        // Stored as a string rather than a boolean, though dismissTrialBannerMilestone takes an
        // Int.
        val KEY_TRIAL_BANNER_DISMISSED = stringPreferencesKey("trial_banner_dismissed")
        val KEY_VOICE_CLIFF_BANNER_DISMISSED = booleanPreferencesKey("voice_cliff_banner_dismissed")
        val KEY_OFFLINE_AUDIO_CACHE_ENABLED = booleanPreferencesKey("offline_audio_cache_enabled")
        // An int, matching the Int version code accepted by setOfflineCachePurgeVersion.
        val KEY_OFFLINE_CACHE_PURGE_VERSION = intPreferencesKey("offline_cache_purge_version")
        val KEY_OFFLINE_PACK_PHASE = stringPreferencesKey("offline_pack_phase")
        // A long, matching the session id flow and setter.
        val KEY_OFFLINE_PACK_SESSION_ID = longPreferencesKey("offline_pack_session_id")
    }
}
