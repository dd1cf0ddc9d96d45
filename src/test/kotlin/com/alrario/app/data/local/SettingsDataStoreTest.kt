/*
 * Exercises SettingsDataStore on a plain application context. It covers the defaults of an empty
 * store, how setters clamp, trim or fall back, how legacy keys are read and migrated, how a remote
 * patch merges, and what clearing an account keeps. Several tests write raw keys through
 * store.dataStore.edit to set up data the setters would never produce.
 */
package com.alrario.app.data.local

import android.content.Context
import androidx.datastore.preferences.core.edit
import com.alrario.app.data.remote.AccountSyncManager
import com.alrario.app.domain.AppLanguage
import com.alrario.app.domain.AppPowerMode
import com.alrario.app.domain.EdgeVoicePreset
import com.alrario.app.domain.StoryNarrator
import com.alrario.app.domain.TriggerMode
import com.alrario.app.util.BackendUrlRules
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
// Until the app class exists the store is built on a plain application context, as the app will.
@Config(application = android.app.Application::class)
class SettingsDataStoreTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new class instance for each test, so every test gets its own store object on
     * the same context.
     */
    private val store = SettingsDataStore(context)

    /**
     * Blocks until the flow's first emission, which is the value stored at that moment. It is used
     * where the test body is not a coroutine.
     */
    private fun <T> Flow<T>.now(): T = runBlocking { first() }

    @Test
    fun emptyStoreReadsTheFragmentsDefaults() {
        assertEquals(AppPowerMode.ON, store.appPowerMode.now())
        assertTrue(store.autoIntercept.now())
        assertFalse(store.manualMode.now())
        assertEquals(3, store.everyNTracks.now())
        assertEquals(3, store.sameTrackStoryEveryN.now())
        // The effective listen time reads 10 seconds, so counting is on before anything is set.
        assertEquals(10, store.countTrackListenEffectiveSeconds.now())
        assertEquals(0.7f, store.musicFadeSeconds.now())
        assertEquals(TriggerMode.EVERY_N, store.triggerMode.now())
        assertEquals(StoryNarrator.AUTO, store.storyNarrator.now())
        assertEquals("https://www.backend.example", store.backendUrl.now())
        assertEquals("http://127.0.0.1:11435", store.localOllamaUrl.now())
        assertFalse(store.radioModeOnboardingCompleted.now())
        assertEquals("", store.groqApiKey.now())
    }

    @Test
    fun settersClampAndFallBack() = runBlocking {
        store.setTriggerEveryNTracks(0)
        // Values below 1 are lifted: 0 reads back as 1.
        assertEquals(1, store.everyNTracks.first())
        store.setCountTrackListenSeconds(2)
        // Listen seconds are kept within 5..300, so 2 reads 5 and 900 reads 300.
        assertEquals(5, store.countTrackListenSeconds.first())
        store.setCountTrackListenSeconds(900)
        assertEquals(300, store.countTrackListenSeconds.first())
        store.setCountTrackListenEnabled(false)
        // Turning counting off makes the effective value 0 without losing the stored 300, which
        // returns once counting is switched back on.
        assertEquals(0, store.countTrackListenEffectiveSeconds.first())
        store.setCountTrackListenEnabled(true)
        assertEquals(300, store.countTrackListenEffectiveSeconds.first())
        store.setMusicFadeSeconds(5f)
        // Fades are held within 0.35..3.0 seconds, so 5 reads 3.0 and 0 reads 0.35.
        assertEquals(3.0f, store.musicFadeSeconds.first())
        store.setMusicFadeSeconds(0f)
        assertEquals(0.35f, store.musicFadeSeconds.first())
        // Without the tier's permission nothing is written.
        store.setMusicFadeSeconds(2f, allowed = false)
        assertEquals(0.35f, store.musicFadeSeconds.first())
        // The legacy fades read as the default.
        store.dataStore.edit { it[SettingsDataStore.KEY_MUSIC_FADE_SECONDS] = 1.5f }
        // Writing the key directly skips the setter's bounds. 1.5 lies inside them yet reads as
        // 0.7, so the read maps this stored value rather than passing it through.
        assertEquals(0.7f, store.musicFadeSeconds.first())
        store.setTriggerSameTrackStories(0)
        // Same-track counts stay within 1..20, so 0 reads 1 and 35 reads 20.
        assertEquals(1, store.sameTrackStoryEveryN.first())
        store.setTriggerSameTrackStories(35)
        assertEquals(20, store.sameTrackStoryEveryN.first())
        store.setLocalLlmEndpoint(" http://box:11434// ")
        // Surrounding spaces and trailing slashes are removed; the given scheme and port stay.
        assertEquals("http://box:11434", store.localOllamaUrl.first())
        store.setLocalLlmEndpoint(" / ")
        store.setLocalLlmModel("  ")
        // An endpoint that is empty after trimming, and a blank model, both read back as the
        // defaults.
        assertEquals("http://127.0.0.1:11435", store.localOllamaUrl.first())
        assertEquals("qwen3.6:35b-a3b-q4_K_M", store.localOllamaModel.first())
    }

    @Test
    fun backendUrlIsNormalised() = runBlocking {
        store.setBackendUrl(" 192.168.1.20:8080/ ")
        // A private-network address gets http and keeps its port; the slash and spaces are
        // dropped.
        assertEquals("http://192.168.1.20:8080", store.backendUrl.first())
        assertTrue(BackendUrlRules.isLanBackend(store.getBackendUrl().first()))
        store.setBackendUrl("stories.example.org/")
        assertEquals("https://stories.example.org", store.backendUrl.first())
        assertFalse(BackendUrlRules.isLanBackend("https://stories.example.org"))
        assertEquals(
            listOf("https://stories.example.org", "https://www.stories.example.org"),
            BackendUrlRules.candidateBackendUrls("https://stories.example.org"),
        )
    }

    @Test
    fun devTierOverrideKeepsOnlyKnownTiers() = runBlocking {
        store.setDevTierOverrideLocal(" Premium ")
        // Tier names are trimmed and lowercased.
        assertEquals("premium", store.devTierOverrideLocal.first())
        store.setDevTierOverrideLocal("gold")
        // An unknown tier removes the key, so the earlier premium is gone rather than kept.
        assertNull(store.dataStore.data.first()[SettingsDataStore.KEY_DEV_TIER_OVERRIDE_LOCAL])
        store.setDevTierOverrideLocal("trial")
        store.setDevTierOverrideLocal(null)
        // Null clears the key too, and an absent key reads as an empty string.
        assertEquals("", store.devTierOverrideLocal.first())
    }

    @Test
    fun trialBannerMilestonesMergeAndDropBadEntries() = runBlocking {
        // Seeds a stored list containing a space and a non-number, to check the parser.
        store.dataStore.edit { it[SettingsDataStore.KEY_TRIAL_BANNER_DISMISSED] = "30, x,7" }
        store.dismissTrialBannerMilestone(7)
        store.dismissTrialBannerMilestone(1)
        // The merged set is written back sorted and comma-joined without spaces. The unreadable
        // entry is dropped and the second 7 is not repeated.
        assertEquals("1,7,30", store.dataStore.data.first()[SettingsDataStore.KEY_TRIAL_BANNER_DISMISSED])
        assertEquals(setOf(1, 7, 30), store.trialBannerDismissedIds.first())
    }

    @Test
    fun powerModeWinsOverTheLegacyPausedFlag() = runBlocking {
        store.dataStore.edit { it[SettingsDataStore.KEY_MONITOR_PAUSED_BY_USER] = true }
        // With no power-mode key, the legacy paused flag alone makes the mode read OFF.
        assertEquals(AppPowerMode.OFF, store.appPowerMode.first())
        assertTrue(store.powerOff.first())
        store.dataStore.edit { it[SettingsDataStore.KEY_APP_POWER_MODE] = "unknown" }
        // An unrecognised mode string still reads OFF while the paused flag is set.
        assertEquals(AppPowerMode.OFF, store.appPowerMode.first())
        store.setAppPowerMode(AppPowerMode.PARSE_ONLY)
        assertEquals(AppPowerMode.PARSE_ONLY, store.appPowerMode.first())
        // Setting a mode also writes the legacy flag as false.
        assertEquals(false, store.dataStore.data.first()[SettingsDataStore.KEY_MONITOR_PAUSED_BY_USER])
        store.setAppPowerMode(AppPowerMode.OFF)
        store.dataStore.edit { it[SettingsDataStore.KEY_MONITOR_PAUSED_BY_USER] = false }
        // A stored OFF holds even after the paused flag is cleared.
        assertEquals(AppPowerMode.OFF, store.appPowerMode.first())
    }

    @Test
    fun edgePresetWinsOverAndReplacesSilero() = runBlocking {
        store.dataStore.edit { it[SettingsDataStore.KEY_SILERO_VOICE_PRESET] = "male_calm" }
        // With no edge preset stored, the legacy voice key's value is read as the matching preset.
        assertEquals(EdgeVoicePreset.MALE_CALM, store.edgeVoicePreset.first())
        store.setEdgeVoicePreset(EdgeVoicePreset.FEMALE_BRIGHT)
        assertEquals(EdgeVoicePreset.FEMALE_BRIGHT, store.edgeVoicePreset.first())
        // Saving an edge preset deletes the legacy key.
        assertNull(store.dataStore.data.first()[SettingsDataStore.KEY_SILERO_VOICE_PRESET])
    }

    @Test
    fun remotePatchOverwritesOnlyItsFieldsAndClamps() = runBlocking {
        // The narrator is set first, so the test can show that a patch without a narrator leaves
        // it alone.
        store.setStoryNarrator(StoryNarrator.FAN)
        // Out-of-range counts and a duplicate artist check that remote values are clamped like
        // local input: -3 reads 1, 35 reads 20, and the two "Queen" entries become one.
        val patch = AccountSyncManager.SyncSettingsPayload(
            autoIntercept = false,
            manualMode = false,
            everyNTracks = -3,
            sameTrackStoryEveryN = 35,
            specificArtists = listOf("Queen", "Queen"),
            appLanguage = "en",
        )
        // The patch is applied inside one edit transaction. The third argument is the sync time,
        // which an empty payload still records below.
        store.dataStore.edit { applyRemoteSettingsEdit(it, patch, 500L, store) }
        assertFalse(store.autoIntercept.first())
        assertTrue(store.manualMode.first())
        assertEquals(1, store.everyNTracks.first())
        assertEquals(20, store.sameTrackStoryEveryN.first())
        assertEquals(setOf("Queen"), store.specificArtists.first())
        assertEquals(AppLanguage.EN, store.appLanguage.first())
        assertEquals(StoryNarrator.FAN, store.storyNarrator.first())
        store.dataStore.edit { applyRemoteSettingsEdit(it, AccountSyncManager.SyncSettingsPayload(), 700L, store) }
        assertEquals(700L, store.settingsSyncedAt.first())
    }

    @Test
    fun clearingTheAccountSessionKeepsTheToken() = runBlocking {
        store.saveAccountProfile(CachedAccountProfile(email = " a@b.c ", plan = "trial", isLoggedIn = true))
        store.setSyncCode(" CODE ")
        store.saveAuthToken("tok", 99L)
        // The email and the sync code are stored trimmed.
        assertEquals("a@b.c", store.accountEmail.first())
        assertEquals("CODE", store.syncCode.first())
        // A logged-in profile marks the account as linked.
        assertTrue(store.accountLinked.first())
        store.clearAccountSession()
        assertEquals("", store.accountEmail.first())
        assertEquals("", store.syncCode.first())
        assertFalse(store.accountLinked.first())
        // The plan key is removed, not blanked.
        assertNull(store.dataStore.data.first()[SettingsDataStore.KEY_ACCOUNT_PLAN])
        assertEquals("tok", store.authAccessToken.first())
    }

    @Test
    fun writtenValuesReadBackOnAFreshStore() = runBlocking {
        store.setStoryNarrator(StoryNarrator.NIGHT_DJ)
        store.dataStore.edit { it[SettingsDataStore.KEY_GEMINI_API_KEY] = "legacy" }
        // Before the setter runs, a value under the old plain key is still readable.
        assertEquals("legacy", store.geminiApiKey.first())
        store.setGeminiApiKey("g-key")
        store.setRadioModeOnboardingCompleted(true)
        // A second store on the same context reads what the first one wrote.
        val fresh = SettingsDataStore(context)
        assertEquals(StoryNarrator.NIGHT_DJ, fresh.storyNarrator.first())
        assertEquals("g-key", fresh.geminiApiKey.first())
        assertTrue(fresh.radioModeOnboardingCompleted.first())
        // The key left the plain preferences.
        assertNull(fresh.dataStore.data.first()[SettingsDataStore.KEY_GEMINI_API_KEY])
    }
}
