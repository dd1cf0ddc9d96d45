/*
 * Fetches stories from the backend, keeps their audio on disk and keeps the story history in
 * SQLite. fetchStory reads every relevant setting, plus the last five scripts heard for the track,
 * and passes them to fetchBackendStory. It then caches the reply in memory per track key and, when
 * offline audio is enabled, saves the audio. Kept audio lives under filesDir, named by SHA-1 of
 * track key and script; playback fallbacks go to cacheDir, named by SHA-1 of the URL. Every
 * history writer runs on the IO dispatcher and then reloads the history flow.
 */
package com.alrario.app.data.repository

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.provider.Settings
import com.alrario.app.data.local.SettingsDataStore
import com.alrario.app.data.local.StoryHistoryEntry
import com.alrario.app.data.model.StoryResponse
import com.alrario.app.data.model.TrackInfo
import com.alrario.app.data.remote.ApiClient
import com.alrario.app.data.remote.BillingStatusResponse
import com.alrario.app.data.remote.ConnectionCheckResult
import com.alrario.app.domain.GeminiModel
import com.alrario.app.domain.GroqModel
import com.alrario.app.domain.LlmProvider
import com.alrario.app.domain.OpenRouterModel
import com.alrario.app.util.StoryLog
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * Stories: fetched from the backend with the user's settings, their audio kept on the device, and
 * the story history with its votes.
 */
class StoryRepository(
    private val context: Context,
    internal val settingsDataStore: SettingsDataStore,
    internal val apiClient: ApiClient,
    private val db: HistoryDatabase,
) {
    /**
     * A SHA-1 hex of the Android ID followed by the package name; when the Android ID is null,
     * only the package name is hashed.
     */
    @SuppressLint("HardwareIds")
    internal val deviceFingerprint: String = sha1(
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty() + context.packageName,
    )

    /** The last story fetched per track key: a "hot fact" that can be told again without the backend. */
    private val storyCache = ConcurrentHashMap<String, StoryResponse>()
    /**
     * Getters, so each access re-creates the folder if it was removed; kept audio lives in
     * filesDir, temporary playback copies in cacheDir.
     */
    private val audioDir get() = File(context.filesDir, "story_audio").also { it.mkdirs() }
    private val ephemeralDir get() = File(context.cacheDir, "story_playback").also { it.mkdirs() }

    private val _history = MutableStateFlow<List<StoryHistoryEntry>>(emptyList())
    val history: StateFlow<List<StoryHistoryEntry>> = _history.asStateFlow()

    private val _billingStatus = MutableStateFlow<BillingStatusResponse?>(null)
    /** The backend's last word on this user's tier and quota. */
    val billingStatus: StateFlow<BillingStatusResponse?> = _billingStatus.asStateFlow()

    /**
     * Failures propagate to the caller; recordStoryPlaybackComplete wraps this call and only logs
     * them.
     */
    suspend fun refreshQuota() {
        _billingStatus.value = apiClient.fetchBillingStatus(settingsDataStore.backendUrl.first())
    }

    suspend fun fetchStory(track: TrackInfo, forceRefresh: Boolean = false): Result<StoryResponse> {
        // Without forceRefresh, a cached reply for the same display key is returned with no
        // backend call; the offline pack passes true to get a fresh story.
        if (!forceRefresh) storyCache[track.displayKey]?.let { return Result.success(it) }
        return runCatching {
            val s = settingsDataStore
            // serverTier prefers the tier from the last billing status and falls back to the
            // stored account plan. A CUSTOM OpenRouter model with a blank id falls back to
            // OpenRouterModel.DEEPSEEK_FREE.
            val response = fetchBackendStory(
                backendUrl = s.backendUrl.first(),
                track = track,
                storyLength = s.storyLength.first(),
                storyNarrator = s.storyNarrator.first(),
                ttsGender = s.ttsGender.first(),
                resolvedLang = s.appLanguage.first().resolve(),
                ttsSpeed = s.ttsSpeed.first(),
                ttsEmotion = s.ttsEmotion.first(),
                llmProvider = s.llmProvider.first(),
                geminiModel = s.geminiModel.first(),
                groqModel = s.groqModel.first(),
                groqCustomModelId = s.groqCustomModel.first(),
                groqApiKey = s.groqApiKey.first(),
                geminiApiKey = s.geminiApiKey.first(),
                openRouterApiKey = s.openRouterApiKey.first(),
                localOllamaUrl = s.localOllamaUrl.first(),
                localOllamaModel = s.localOllamaModel.first(),
                serverTier = _billingStatus.value?.tier ?: s.dataStore.data.first()[SettingsDataStore.KEY_ACCOUNT_PLAN].orEmpty(),
                userTtsBilling = s.userTtsBilling.first(),
                yandexTtsApiKey = s.yandexApiKey.first(),
                yandexFolderId = s.yandexFolderId.first(),
                saluteAuthKey = s.saluteAuthKey.first(),
                recentScripts = recentScripts(track.displayKey),
                openRouterModelId = s.openRouterModel.first().let { m ->
                    if (m != OpenRouterModel.CUSTOM) m.modelId
                    else s.openRouterCustomModel.first().trim().ifBlank { OpenRouterModel.DEEPSEEK_FREE.modelId }
                },
                speakTrackNamesInVoiceover = s.speakTrackNamesInVoiceover.first(),
            )
            // Only a successful fetch fills the cache; a failure is logged and returned as a
            // failed Result, and any earlier cached story stays in place.
            storyCache[track.displayKey] = response
            if (s.offlineAudioCacheEnabled.first()) persistStoryAudio(track.displayKey, response)
            response
        }.onFailure { StoryLog.w("Story fetch failed for ${track.displayKey}: ${it.message}") }
    }

    /**
     * Checks only the in-memory cache, which starts empty in each new process.
     */
    fun hasHotFactForTrack(artist: String, title: String): Boolean =
        storyCache.containsKey(TrackInfo(artist = artist, title = title).displayKey)

    // A track's kept audio is one file per story, named by its script: it plays only for that story.
    private fun audioFileFor(trackKey: String, script: String) =
        File(File(audioDir, sha1(trackKey)).also { it.mkdirs() }, "${sha1(script)}.audio")

    /**
     * A missing or zero-length file counts as absent, since File.length is 0 for both.
     */
    fun localAudioFile(trackKey: String, script: String): File? = audioFileFor(trackKey, script).takeIf { it.length() > 0 }

    /**
     * A path such as /audio/1 gets the stored backend URL, without its trailing slashes, put in
     * front; any other value is used as it is.
     */
    private suspend fun absoluteUrl(audioUrl: String): String =
        if (audioUrl.startsWith("/")) settingsDataStore.backendUrl.first().trimEnd('/') + audioUrl else audioUrl

    /**
     * Any exception deletes the partly written file and returns false, so a failed transfer leaves
     * no file behind.
     */
    private suspend fun download(url: String, dest: File): Boolean = withContext(Dispatchers.IO) {
        try {
            val connection = URL(absoluteUrl(url)).openConnection() as HttpURLConnection
            connection.connectTimeout = 15_000
            connection.readTimeout = 60_000
            connection.inputStream.use { input -> dest.outputStream().use { input.copyTo(it) } }
            dest.length() > 0
        } catch (e: Exception) {
            StoryLog.w("Story audio download failed: ${e.message}")
            dest.delete()
            false
        }
    }

    /** Keeps the story's audio on the device under [trackKey] and [script]; an existing copy stays unless [overwrite]. */
    suspend fun ensureOfflineAudioSaved(trackKey: String, script: String, audioUrl: String?, overwrite: Boolean): File? {
        if (audioUrl.isNullOrBlank()) return null
        val file = audioFileFor(trackKey, script)
        // With overwrite false, an existing non-empty file is returned without a download. With
        // overwrite true it is fetched again, and if that download fails the old copy is deleted
        // too and null is returned.
        if (!overwrite && file.length() > 0) return file
        return file.takeIf { download(audioUrl, it) }
    }

    /** What the player opens: the kept copy of this story, else a temporary download, else the URL itself. */
    suspend fun resolvePlaybackSource(trackKey: String, script: String, audioUrl: String?): String? {
        // Order of preference: the kept file for this script, then a temporary copy under cacheDir
        // named by the URL's hash (downloaded now when absent), then the absolute URL for
        // streaming when that download fails.
        localAudioFile(trackKey, script)?.let { return it.path }
        if (audioUrl.isNullOrBlank()) return null
        val temp = File(ephemeralDir, sha1(audioUrl))
        return if (temp.length() > 0 || download(audioUrl, temp)) temp.path else absoluteUrl(audioUrl)
    }

    /**
     * Removes every kept story audio for the track, whatever its script.
     */
    fun evictLocalAudio(trackKey: String) {
        File(audioDir, sha1(trackKey)).deleteRecursively()
    }

    fun evictEphemeralPlayback(audioUrl: String?) {
        if (!audioUrl.isNullOrBlank()) File(ephemeralDir, sha1(audioUrl)).delete()
    }

    /** A story was heard to its end: it counts against the quota, so the quota is fetched anew. */
    suspend fun recordStoryPlaybackComplete(response: StoryResponse) {
        StoryLog.i("Story complete: ${response.artist} — ${response.title}")
        // A failed refresh is only logged and does not reach the caller.
        runCatching { refreshQuota() }.onFailure { StoryLog.w("Quota refresh failed: ${it.message}") }
    }

    suspend fun addHistoryEntry(trackKey: String, response: StoryResponse, voicedText: String, narrator: String) =
        withContext(Dispatchers.IO) {
            db.writableDatabase.insert(
                "story_history",
                null,
                ContentValues().apply {
                    put("server_id", response.storyId)
                    put("track_key", trackKey)
                    put("artist", response.artist)
                    put("title", response.title)
                    put("script", response.script)
                    put("voiced_text", voicedText)
                    put("angle", response.angle)
                    // The reply's narrator wins; the narrator passed in is stored only when the
                    // reply has none.
                    put("story_narrator", response.storyNarrator ?: narrator)
                    put("seed_scope", response.seedScope)
                    put("played_at", System.currentTimeMillis())
                },
            )
            reloadHistory()
        }

    /**
     * True when any history row for this track and script has a vote.
     */
    suspend fun hasVoteForStory(trackKey: String, script: String): Boolean = withContext(Dispatchers.IO) {
        db.readableDatabase.rawQuery(
            "SELECT 1 FROM story_history WHERE track_key = ? AND script = ? AND vote IS NOT NULL LIMIT 1",
            arrayOf(trackKey, script),
        ).use { it.moveToFirst() }
    }

    /**
     * Sets the vote on every row matching the track and script, so duplicate rows share it.
     */
    suspend fun voteStory(trackKey: String, script: String, vote: String) = withContext(Dispatchers.IO) {
        db.writableDatabase.update(
            "story_history",
            ContentValues().apply { put("vote", vote) },
            "track_key = ? AND script = ?",
            arrayOf(trackKey, script),
        )
        reloadHistory()
    }

    /** Keeps one row per track and script (the one with a vote, else the oldest). */
    suspend fun dedupeStoryHistory() = withContext(Dispatchers.IO) {
        // For each track and script, the kept id is the lowest among voted rows, else the lowest
        // overall. Rows 3, 5 (voted) and 8 keep only 5, while unvoted rows 3 and 8 keep only 3.
        db.writableDatabase.execSQL(
            "DELETE FROM story_history WHERE id NOT IN (SELECT COALESCE(" +
                "(SELECT MIN(v.id) FROM story_history v WHERE v.track_key = h.track_key AND v.script = h.script AND v.vote IS NOT NULL), " +
                "MIN(h.id)) FROM story_history h GROUP BY h.track_key, h.script)",
        )
        reloadHistory()
    }

    /** Puts the server's history entries this device does not have yet into the history. */
    suspend fun mergeServerHistory(entries: List<StoryHistoryEntry>) = withContext(Dispatchers.IO) {
        val db = db.writableDatabase
        for (e in entries) {
            val known = db.rawQuery(
                "SELECT 1 FROM story_history WHERE track_key = ? AND script = ? LIMIT 1",
                arrayOf(e.trackKey, e.script),
            ).use { it.moveToFirst() }
            // An entry is skipped when a local row has the same track and script, so local votes
            // and times win over the server's. A repeat within the incoming list is skipped too,
            // because its first copy is already inserted.
            if (known) continue
            db.insert(
                "story_history",
                null,
                ContentValues().apply {
                    put("server_id", e.serverId)
                    put("track_key", e.trackKey)
                    put("artist", e.artist)
                    put("title", e.title)
                    put("script", e.script)
                    put("voiced_text", e.voicedText)
                    put("angle", e.angle)
                    put("story_narrator", e.storyNarrator)
                    put("seed_scope", e.seedScope)
                    put("played_at", e.playedAt)
                    put("vote", e.vote)
                },
            )
        }
        reloadHistory()
    }

    /**
     * The settings screen's connection test: the backend's health, and for a local model whether
     * its server answers. Cloud providers' keys are checked by the backend with the first story.
     */
    suspend fun checkConnections(
        activeProvider: LlmProvider,
        groqKey: String,
        geminiKey: String,
        openRouterKey: String,
        geminiModel: GeminiModel,
        groqModel: GroqModel,
        customGroqModel: String,
        openRouterModel: OpenRouterModel,
        customOpenRouterModel: String,
        backendUrl: String,
        localModelUrl: String,
        localModelName: String,
    ): ConnectionCheckResult {
        StoryLog.i("Connection test: ${activeProvider.id}, backend $backendUrl")
        // Calls fetchHealth on the given URL directly, so the result reflects that URL even if
        // another backend would be chosen for real calls.
        val backend = runCatching { apiClient.fetchHealth(backendUrl) }
        val local = if (activeProvider == LlmProvider.LOCAL) {
            withContext(Dispatchers.IO) {
                runCatching {
                    // The local model server is asked for /api/tags with 5 s timeouts; the check
                    // passes when the reply text contains the model name anywhere.
                    val connection = URL(localModelUrl.trimEnd('/') + "/api/tags").openConnection() as HttpURLConnection
                    connection.connectTimeout = 5_000
                    connection.readTimeout = 5_000
                    connection.inputStream.use { it.readBytes() }.decodeToString()
                }
            }
        } else {
            null
        }
        // backendOk needs the call to succeed and the reply not to say ok false, so a reply with
        // no ok field counts as healthy; llmOk stays null unless the provider is LOCAL.
        return ConnectionCheckResult(
            llmOk = local?.let { r -> r.getOrNull()?.contains(localModelName) == true },
            llmMessage = local?.exceptionOrNull()?.message,
            backendOk = backend.getOrNull()?.ok != false && backend.isSuccess,
            backendMessage = backend.exceptionOrNull()?.message,
        )
    }

    /**
     * Returns the five most recently played scripts for this track, newest first, which are sent
     * with the story request.
     */
    private suspend fun recentScripts(trackKey: String): List<String> = withContext(Dispatchers.IO) {
        db.readableDatabase.rawQuery(
            "SELECT script FROM story_history WHERE track_key = ? ORDER BY played_at DESC LIMIT 5",
            arrayOf(trackKey),
        ).use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }
    }

    /**
     * Maps every story_history row, newest play first, into the history flow; nullable columns
     * come back from the cursor as null strings.
     */
    suspend fun reloadHistory() = withContext(Dispatchers.IO) {
        _history.value = db.readableDatabase.rawQuery(
            "SELECT id, server_id, track_key, artist, title, script, voiced_text, angle, story_narrator, " +
                "seed_scope, played_at, vote FROM story_history ORDER BY played_at DESC",
            null,
        ).use { c ->
            generateSequence { if (c.moveToNext()) c else null }.map {
                StoryHistoryEntry(
                    id = it.getLong(0), serverId = it.getString(1), trackKey = it.getString(2),
                    artist = it.getString(3), title = it.getString(4), script = it.getString(5),
                    voicedText = it.getString(6), angle = it.getString(7), storyNarrator = it.getString(8),
                    seedScope = it.getString(9), playedAt = it.getLong(10), vote = it.getString(11),
                )
            }.toList()
        }
    }

    /**
     * Lowercase hex of the SHA-1 digest, 40 characters long, used for the audio file and folder
     * names.
     */
    private fun sha1(text: String): String =
        MessageDigest.getInstance("SHA-1").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}
