/*
 * Merges a remote settings payload into a caller-supplied preferences edit: each non-null remote
 * field overwrites its local key, some numbers are clamped first, and the settings sync timestamp
 * is then set to remoteAt. The store argument is used only for its context when the language
 * changes.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.MutablePreferences
import com.alrario.app.data.remote.AccountSyncManager
import com.alrario.app.domain.AppLanguage
import com.alrario.app.util.LocaleHelper
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/** Applies a sparse remote settings patch (only non-null fields overwrite local). */
internal fun applyRemoteSettingsEdit(
    prefs: MutablePreferences,
    remote: AccountSyncManager.SyncSettingsPayload,
    remoteAt: Long,
    store: SettingsDataStore,
) {
    // Auto-intercept and manual mode are always written as opposites. When both are present,
    // autoIntercept decides, so autoIntercept=true with manualMode=true stores manual mode false.
    // When both are null, neither key changes.
    when {
        remote.autoIntercept != null -> {
            prefs[SettingsDataStore.KEY_AUTO_INTERCEPT] = remote.autoIntercept
            prefs[SettingsDataStore.KEY_MANUAL_MODE] = !remote.autoIntercept
        }
        remote.manualMode != null -> {
            prefs[SettingsDataStore.KEY_MANUAL_MODE] = remote.manualMode
            prefs[SettingsDataStore.KEY_AUTO_INTERCEPT] = !remote.manualMode
        }
    }
    remote.factNotificationsEnabled?.let {
        prefs[SettingsDataStore.KEY_FACT_NOTIFICATIONS_ENABLED] = it
    }
    remote.triggerMode?.let { prefs[SettingsDataStore.KEY_TRIGGER_MODE] = it }
    // Clamped to at least 1, so a remote 0 or -3 is stored as 1.
    remote.everyNTracks?.let { prefs[SettingsDataStore.KEY_EVERY_N_TRACKS] = it.coerceAtLeast(1) }
    remote.sameTrackStoryEveryN?.let {
        // Clamped to 1..20, so 0 becomes 1 and 35 becomes 20.
        prefs[SettingsDataStore.KEY_SAME_TRACK_STORY_EVERY_N] = it.coerceIn(1, 20)
    }
    remote.specificArtists?.let { prefs[SettingsDataStore.KEY_SPECIFIC_ARTISTS] = it.toSet() }
    remote.specificGenres?.let { prefs[SettingsDataStore.KEY_SPECIFIC_GENRES] = it.toSet() }
    remote.storyLength?.let { prefs[SettingsDataStore.KEY_STORY_LENGTH] = it }
    remote.storyNarrator?.let { prefs[SettingsDataStore.KEY_STORY_NARRATOR] = it }
    remote.ttsVoice?.let { prefs[SettingsDataStore.KEY_TTS_VOICE] = it }
    remote.ttsSpeed?.let { prefs[SettingsDataStore.KEY_TTS_SPEED] = it }
    remote.ttsEmotion?.let { prefs[SettingsDataStore.KEY_TTS_EMOTION] = it }
    remote.ttsPlaybackEngine?.let { prefs[SettingsDataStore.KEY_TTS_PLAYBACK_ENGINE] = it }
    remote.serverTtsProvider?.let { prefs[SettingsDataStore.KEY_SERVER_TTS_PROVIDER] = it }
    remote.speakTrackNamesInVoiceover?.let {
        prefs[SettingsDataStore.KEY_SPEAK_TRACK_NAMES_IN_VOICEOVER] = it
    }
    remote.llmProvider?.let { prefs[SettingsDataStore.KEY_LLM_PROVIDER] = it }
    remote.appLanguage?.let {
        prefs[SettingsDataStore.KEY_APP_LANGUAGE] = it
        // The id is also mapped through AppLanguage.fromId and passed to LocaleHelper with the
        // store's context, so the language is persisted outside this preference as well.
        LocaleHelper.persistLanguageForBoot(store.context, AppLanguage.fromId(it))
    }
    // This is set unconditionally, even when every remote field was null.
    prefs[SettingsDataStore.KEY_SETTINGS_SYNCED_AT] = remoteAt
}
