/*
 * Runs the app's real clients against a local HTTP backend created for each test. The tests cover
 * story requests, email and linked-account login, settings sync, backend host fallback, the
 * metadata cache and token renewal. pointAtBackend saves that backend's URL before every test, and
 * stop closes it afterwards.
 */
package com.alrario.app.data.remote

import androidx.compose.runtime.mutableStateOf
import androidx.datastore.preferences.core.edit
import com.alrario.app.AlraRioApp
import com.alrario.app.backend.BackendStandIn
import com.alrario.app.data.local.SettingsDataStore
import com.alrario.app.data.model.TrackInfo
import com.alrario.app.domain.StoryLength
import com.alrario.app.domain.UserTtsBilling
import com.alrario.app.ui.screens.sendLoginEmailCode
import com.alrario.app.ui.screens.verifyEmailAndLogin
import java.net.URI
import java.net.URL
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BackendClientTest {
    private val app = RuntimeEnvironment.getApplication() as AlraRioApp
    private val backend = BackendStandIn()
    private val store = app.settingsDataStore
    private val api = app.apiClient
    private val accounts = app.accountAuthManager

    @Before
    fun pointAtBackend() {
        runBlocking { store.setBackendUrl(backend.url) }
    }

    @After
    fun stop() = backend.close()

    @Test
    fun storyRequestCarriesTheSettingsAndReturnsPlayableAudio() = runBlocking {
        store.setUserTtsBilling(UserTtsBilling.YANDEX)
        store.setYandexKey("y-1")
        store.setGroqApiKey(" ")
        store.setGeminiApiKey("gm-1")
        backend.setTier("trial")
        app.storyRepository.refreshQuota()
        val story = app.storyRepository.fetchStory(TrackInfo("Nina", "Night Song"), forceRefresh = true).getOrThrow()
        // single() also fails if the story produced no request, or more than one.
        val sent = backend.storyRequests.single()
        assertEquals("yandex", sent["ttsBillingMode"].asString)
        assertEquals("y-1", sent["userYandexApiKey"].asString)
        assertEquals("gm-1", sent["geminiApiKey"].asString)
        assertEquals("premium", sent["callerTier"].asString)
        // Blank or never-set keys must be absent from the body, not sent empty.
        assertFalse(sent.has("groqApiKey") || sent.has("userYandexFolderId") || sent.has("userSaluteAuthKey"))
        assertTrue(story.script.contains("Night Song"))
        // Downloads the returned audio URL and checks the WAV header.
        val wav = URL(story.audioUrl).readBytes()
        assertEquals("RIFF", String(wav, 0, 4))
        // The size grows with the script: for 8 words the file must exceed 16000*2*8/4 = 64000
        // bytes.
        assertTrue(wav.size > 16000 * 2 * story.script.split(' ').size / 4)
    }

    @Test
    fun emailLoginRefusesAWrongCodeAndSignsInWithTheRightOne() = runBlocking {
        val email = mutableStateOf("ann@mail.test")
        val message = mutableStateOf<String?>(null)
        val busy = mutableStateOf(false)
        sendLoginEmailCode(app, true, app, busy, message, email, mutableStateOf(false), mutableStateOf(0))
        // The code is read from the backend's last log line, after its final ": ".
        val sent = backend.log.last().substringAfterLast(": ")
        // xor 1 flips the lowest bit, so the code always differs; for example 4821 becomes 4820.
        val code = mutableStateOf((sent.toInt() xor 1).toString())
        var loggedIn = false
        verifyEmailAndLogin(app, { loggedIn = true }, app, busy, message, email, code, true, mutableStateOf("Ann"))
        assertFalse(loggedIn)
        assertEquals("Wrong code", message.value)
        code.value = sent
        verifyEmailAndLogin(app, { loggedIn = true }, app, busy, message, email, code, true, mutableStateOf("Ann"))
        assertTrue(loggedIn)
        // The profile fetched afterwards belongs to the newly signed-in email.
        assertEquals("ann@mail.test", accounts.fetchProfile(backend.url)?.email)
    }

    @Test
    fun profileIsFetchedForTheSignedInAccountOnly() = runBlocking {
        // No one is signed in yet, so no profile is returned.
        assertNull(accounts.fetchProfile(backend.url))
        val payload = org.json.JSONObject(mapOf("id" to 42, "username" to "ann", "hash" to "h", "auth_date" to 1))
        accounts.linkTelegram(backend.url, payload, app)
        backend.setTier("trial")
        val profile = accounts.fetchProfile(backend.url)!!
        // The Int id 42 from the payload comes back as a Long.
        assertEquals(42L, profile.telegramId)
        assertEquals("trial", profile.toCached().plan)
    }

    @Test
    fun settingsSyncUploadsAndRestores() = runBlocking {
        store.setTriggerEveryNTracks(7)
        store.setStoryLength(StoryLength.LONG)
        // The first sync uploads the settings and stamps the sync time.
        app.syncSettingsWithServer()
        assertTrue(store.settingsSyncedAt.first() > 0)
        // Dropping the values and the stamp means the next sync has to bring them back from the
        // server.
        store.dataStore.edit {
            it.remove(SettingsDataStore.KEY_EVERY_N_TRACKS)
            it.remove(SettingsDataStore.KEY_STORY_LENGTH)
            it.remove(SettingsDataStore.KEY_SETTINGS_SYNCED_AT)
        }
        app.syncSettingsWithServer()
        assertEquals(7, store.everyNTracks.first())
        assertEquals(StoryLength.LONG, store.storyLength.first())
    }

    @Test
    fun reachabilityFallsBackToTheNextCandidateAndCachesIt() = runBlocking {
        val port = URI(backend.url).port
        // Only the www. name reaches the stand-in (as a proxy); the bare name never resolves.
        val props = mapOf("http.proxyHost" to "127.0.0.1", "http.proxyPort" to "$port", "http.nonProxyHosts" to "alra.invalid")
        props.forEach { (k, v) -> System.setProperty(k, v) }
        try {
            val preferred = "http://alra.invalid:$port"
            val picked = BackendReachability.selectReachableBackend(preferred, store, api, force = true)
            assertEquals("http://www.alra.invalid:$port", picked)
            // The winning URL is saved as the backend setting.
            assertEquals(picked, store.backendUrl.first())
            backend.close()
            // With the backend closed, the call without force still returns the saved pick, so the
            // earlier choice is used.
            assertEquals(picked, BackendReachability.selectReachableBackend(preferred, store, api))
        } finally {
            // Clearing the properties keeps later tests in the same JVM from being proxied.
            props.keys.forEach(System::clearProperty)
        }
    }

    @Test
    fun metadataCacheFetchesOncePerKey() = runBlocking {
        val cache = MetadataCache(MetadataEnricher(store, api))
        val first = cache.getOrFetch("Nina", "Night Song")
        // Case differences map to one key, and the same object comes back.
        assertSame(first, cache.getOrFetch("NINA", "night song"))
        assertSame(first, cache.peek("nina", "NIGHT SONG"))
        // Across all three lookups, only one metadata request reached the backend.
        assertEquals(1, backend.requests.count { it == "GET /api/metadata" })
    }

    @Test
    fun aTokenTheBackendDoesNotKnowIsReplacedOnce() = runBlocking {
        // This call leaves the client holding a token issued by the first backend.
        api.fetchBillingStatus(backend.url)
        // use closes the second backend when the block ends.
        BackendStandIn().use { fresh ->
            assertEquals("free", api.fetchBillingStatus(fresh.url).tier)
            // The unknown token leads to one install call for a new token and one retry, not a
            // loop.
            assertEquals(
                listOf("GET /api/billing/status", "POST /api/auth/install", "GET /api/billing/status"),
                fresh.requests,
            )
        }
    }
}
