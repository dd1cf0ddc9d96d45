/*
 * Reconciles the account's settings and story history with the backend through ApiClient.send, so
 * each request goes to whichever backend is reachable and carries the install's token. Settings
 * follow a last-writer rule keyed on the server's updatedAt against the locally stored synced
 * time. Newer server settings are written into the local DataStore; otherwise the local values are
 * read from DataStore preferences into a payload and uploaded. History is not merged here: the
 * caller passes its list and gets back whatever the server replies, and any local merge is left to
 * the caller.
 */
package com.alrario.app.data.remote

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import com.alrario.app.data.local.SettingsDataStore
import com.alrario.app.data.local.StoryHistoryEntry
import com.alrario.app.data.local.applyRemoteSettingsEdit
import kotlinx.coroutines.flow.first

/**
 * Keeps the account's settings and story history in step with the backend.
 */
class AccountSyncManager(
    private val settings: SettingsDataStore,
    private val apiClient: ApiClient,
) {
    /** The synced settings; a null field is one the sender leaves as it is. */
    data class SyncSettingsPayload(
        val autoIntercept: Boolean? = null,
        val manualMode: Boolean? = null,
        val factNotificationsEnabled: Boolean? = null,
        val triggerMode: String? = null,
        val everyNTracks: Int? = null,
        val sameTrackStoryEveryN: Int? = null,
        val specificArtists: List<String>? = null,
        val specificGenres: List<String>? = null,
        val storyLength: String? = null,
        val storyNarrator: String? = null,
        val ttsVoice: String? = null,
        val ttsSpeed: String? = null,
        val ttsEmotion: String? = null,
        val ttsPlaybackEngine: String? = null,
        val serverTtsProvider: String? = null,
        val speakTrackNamesInVoiceover: Boolean? = null,
        val llmProvider: String? = null,
        val appLanguage: String? = null,
    )

    /**
     * The wire shape of both the settings GET reply and the PUT body; the PUT always sends
     * updatedAt as 0 and takes the stored time from the reply.
     */
    private data class SettingsEnvelope(val settings: SyncSettingsPayload? = null, val updatedAt: Long = 0L)
    private data class HistoryEnvelope(val entries: List<StoryHistoryEntry> = emptyList())

    /**
     * Applies the server's settings when they changed after the last sync; otherwise uploads the
     * local ones. Either way the synced time becomes the server's.
     */
    suspend fun syncSettings(baseUrl: String) {
        val remote = apiClient.send(baseUrl, "GET", "/api/sync/settings", null, SettingsEnvelope::class.java)
        /**
         * The server wins only when it has settings and a strictly later stamp than the last sync.
         * With the last sync at 1000 and the server at 1500, the server's values are applied; with
         * the server at 1000 or less, or with no server settings, the local values are uploaded
         * instead.
         */
        if (remote.settings != null && remote.updatedAt > settings.settingsSyncedAt.first()) {
            settings.dataStore.edit { applyRemoteSettingsEdit(it, remote.settings, remote.updatedAt, settings) }
            return
        }
        val saved = apiClient.send(
            baseUrl,
            "PUT",
            "/api/sync/settings",
            SettingsEnvelope(localSettings(settings.dataStore.data.first())),
            SettingsEnvelope::class.java,
        )
        settings.markSettingsSynced(saved.updatedAt)
    }

    /** Sends the local history; the reply is the server's merged history. */
    suspend fun syncHistory(baseUrl: String, local: List<StoryHistoryEntry>): List<StoryHistoryEntry> =
        apiClient.send(baseUrl, "POST", "/api/sync/history", HistoryEnvelope(local), HistoryEnvelope::class.java).entries

    /**
     * A key never written locally comes out null, which by the payload's rule leaves the server's
     * value as it is; the artist and genre sets become lists.
     */
    private fun localSettings(p: Preferences) = SyncSettingsPayload(
        autoIntercept = p[SettingsDataStore.KEY_AUTO_INTERCEPT],
        manualMode = p[SettingsDataStore.KEY_MANUAL_MODE],
        factNotificationsEnabled = p[SettingsDataStore.KEY_FACT_NOTIFICATIONS_ENABLED],
        triggerMode = p[SettingsDataStore.KEY_TRIGGER_MODE],
        everyNTracks = p[SettingsDataStore.KEY_EVERY_N_TRACKS],
        sameTrackStoryEveryN = p[SettingsDataStore.KEY_SAME_TRACK_STORY_EVERY_N],
        specificArtists = p[SettingsDataStore.KEY_SPECIFIC_ARTISTS]?.toList(),
        specificGenres = p[SettingsDataStore.KEY_SPECIFIC_GENRES]?.toList(),
        storyLength = p[SettingsDataStore.KEY_STORY_LENGTH],
        storyNarrator = p[SettingsDataStore.KEY_STORY_NARRATOR],
        ttsVoice = p[SettingsDataStore.KEY_TTS_VOICE],
        ttsSpeed = p[SettingsDataStore.KEY_TTS_SPEED],
        ttsEmotion = p[SettingsDataStore.KEY_TTS_EMOTION],
        ttsPlaybackEngine = p[SettingsDataStore.KEY_TTS_PLAYBACK_ENGINE],
        serverTtsProvider = p[SettingsDataStore.KEY_SERVER_TTS_PROVIDER],
        speakTrackNamesInVoiceover = p[SettingsDataStore.KEY_SPEAK_TRACK_NAMES_IN_VOICEOVER],
        llmProvider = p[SettingsDataStore.KEY_LLM_PROVIDER],
        appLanguage = p[SettingsDataStore.KEY_APP_LANGUAGE],
    )
}
