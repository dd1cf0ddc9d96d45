package com.alrario.app.data.remote

import android.content.Context
import androidx.datastore.preferences.core.edit
import com.alrario.app.backend.BackendStandIn
import com.alrario.app.data.local.SettingsDataStore
import com.alrario.app.data.model.StoryRequest
import com.alrario.app.domain.StoryLength
import com.alrario.app.security.ClientSecretsTransport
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
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
// Until the app class exists the client is built on a plain application context, as the app will.
@Config(application = android.app.Application::class)
class BackendClientTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val backend = BackendStandIn()
    private val store = SettingsDataStore(context)
    private val auth = BackendAuthManager(store)
    private val api = ApiClient(store, auth)
    private val accounts = AccountAuthManager(api, auth)

    @After
    fun stop() = backend.close()

    @Test
    fun storyRequestTravelsWithWrappedKeysAndReturnsPlayableAudio() = runBlocking {
        val request = ClientSecretsTransport.wrapStoryRequest(
            store.readSecretsTransportKey(),
            StoryRequest(
                artist = "Nina", title = "Night Song", storyLength = "short", storyNarrator = "night_dj",
                ttsMode = "auto", ttsVoice = "female", ttsSpeed = 1.2, ttsEmotion = "good", llmProvider = "groq",
                geminiModel = "g", groqModel = "m", groqApiKey = "gsk-1", ttsBilling = "yandex",
                ttsBillingMode = "yandex", userYandexApiKey = "y-1", callerTier = "default", ttsLocale = "en",
                clientPlatform = "android",
            ),
        )
        assertNull(request.groqApiKey)
        val story = api.fetchFullStory(backend.url, request)
        val sent = backend.storyRequests.single()
        assertEquals("gsk-1", sent["groqApiKey"].asString)
        assertEquals("y-1", sent["userYandexApiKey"].asString)
        assertFalse(sent.has("geminiApiKey") || sent.has("secrets"))
        assertTrue(story.script.contains("Night Song"))
        val wav = URL(story.audioUrl).readBytes()
        assertEquals("RIFF", String(wav, 0, 4))
        assertTrue(wav.size > 16000 * 2 * story.script.split(' ').size / 4)
    }

    @Test
    fun emailLoginRefusesAWrongCodeAndSignsInWithTheRightOne() = runBlocking {
        assertTrue(accounts.requestEmailCode(backend.url, "ann@mail.test", register = true).sent)
        val code = backend.log.last().substringAfterLast(": ")
        val wrong = accounts.verifyEmailLogin(backend.url, "ann@mail.test", (code.toInt() xor 1).toString(), context)
        assertNull(wrong.profile)
        assertEquals("Wrong code", wrong.error)
        val right = accounts.verifyEmailLogin(backend.url, "ann@mail.test", code, context)
        assertEquals("ann@mail.test", right.profile?.email)
        assertEquals(right.profile, accounts.fetchProfile(backend.url))
    }

    @Test
    fun profileIsFetchedForTheSignedInAccountOnly() = runBlocking {
        assertNull(accounts.fetchProfile(backend.url))
        val payload = org.json.JSONObject(mapOf("id" to 42, "username" to "ann", "hash" to "h", "auth_date" to 1))
        accounts.linkTelegram(backend.url, payload, context)
        backend.setTier("trial")
        val profile = accounts.fetchProfile(backend.url)!!
        assertEquals(42L, profile.telegramId)
        assertEquals("trial", profile.toCached().plan)
    }

    @Test
    fun settingsSyncUploadsAndRestores() = runBlocking {
        val sync = AccountSyncManager(store, api)
        store.setTriggerEveryNTracks(7)
        store.setStoryLength(StoryLength.LONG)
        sync.syncSettings(backend.url)
        assertTrue(store.settingsSyncedAt.first() > 0)
        store.dataStore.edit {
            it.remove(SettingsDataStore.KEY_EVERY_N_TRACKS)
            it.remove(SettingsDataStore.KEY_STORY_LENGTH)
            it.remove(SettingsDataStore.KEY_SETTINGS_SYNCED_AT)
        }
        sync.syncSettings(backend.url)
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
            assertEquals(picked, store.backendUrl.first())
            backend.close()
            assertEquals(picked, BackendReachability.selectReachableBackend(preferred, store, api))
        } finally {
            props.keys.forEach(System::clearProperty)
        }
    }

    @Test
    fun metadataCacheFetchesOncePerKey() = runBlocking {
        store.setBackendUrl(backend.url)
        val cache = MetadataCache(MetadataEnricher(store, api))
        val first = cache.getOrFetch("Nina", "Night Song")
        assertSame(first, cache.getOrFetch("NINA", "night song"))
        assertSame(first, cache.peek("nina", "NIGHT SONG"))
        assertEquals(1, backend.requests.count { it == "GET /api/metadata" })
    }

    @Test
    fun aTokenTheBackendDoesNotKnowIsReplacedOnce() = runBlocking {
        api.fetchBillingStatus(backend.url)
        BackendStandIn().use { fresh ->
            assertEquals("free", api.fetchBillingStatus(fresh.url).tier)
            assertEquals(
                listOf("GET /api/billing/status", "POST /api/auth/install", "GET /api/billing/status"),
                fresh.requests,
            )
        }
    }
}
