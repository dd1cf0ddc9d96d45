/*
 * Renders SettingsScreen in an ImageComposeScene on the main dispatcher and checks what its saves,
 * connection tests and tour leave in SettingsDataStore. The BackendStandIn server answers tier and
 * connection checks. The scene reads the two mutable states shown and host, so a test can remove
 * the screen or give it a MainActivity as its context. until pumps the main looper one frame at a
 * time. click and type invoke a node's semantics actions directly, and write edits the store off
 * the main thread while until keeps the looper going.
 */
package com.alrario.app.ui.screens

import android.content.Context
import android.os.Looper
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Density
import com.alrario.app.AlraRioApp
import com.alrario.app.MainActivity
import com.alrario.app.R
import com.alrario.app.backend.BackendStandIn
import com.alrario.app.data.local.SettingsDataStore
import com.alrario.app.domain.AppLanguage
import com.alrario.app.domain.StoryLength
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    private val app = RuntimeEnvironment.getApplication() as AlraRioApp
    private val store = app.settingsDataStore
    private val backend = BackendStandIn()
    /**
     * Set to false to take SettingsScreen out of the composition, as leaving the screen would.
     */
    private val shown = mutableStateOf(true)
    /**
     * The context the screen sees; the language test swaps in a MainActivity.
     */
    private val host = mutableStateOf<Context>(app)
    private var nanos = 0L
    private lateinit var scene: ImageComposeScene

    @Before fun pointAppAtBackend() {
        runBlocking { store.setBackendUrl(backend.url) }
        // Built after the URL is set: the screen reads its draft from the store when it starts.
        scene = ImageComposeScene(411 * 2, 891 * 2, Density(2f), coroutineContext = Dispatchers.Main) {
            // The configuration always comes from the app's resources, whatever the host is.
            CompositionLocalProvider(LocalContext provides host.value, LocalConfiguration provides app.resources.configuration) {
                if (shown.value) SettingsScreen(onBack = {}, onOpenAccountBilling = {})
            }
        }
    }

    @After fun close() {
        scene.close()
        backend.close()
    }

    private fun s(id: Int, vararg args: Any) = app.getString(id, *args)
    /**
     * Reads a flow's current value by blocking for its first emission.
     */
    private fun <T> Flow<T>.now(): T = runBlocking { first() }

    private fun nodes(): List<Pair<String, SemanticsNode>> =
        scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(mergingEnabled = true) }.mapNotNull { n ->
            val t = (n.config.getOrNull(SemanticsProperties.Text).orEmpty() +
                listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText))).joinToString { it.text }
            t.takeIf { it.isNotEmpty() }?.let { it to n }
        }

    /**
     * Prefers an exact match, then the first node that contains the text. It throws when no node
     * contains it.
     */
    private fun node(text: String) = nodes().let { all -> all.firstOrNull { it.first == text } ?: all.first { text in it.first } }.second

    /** Pumps frames and the main looper until [cond] holds. */
    private fun until(cond: () -> Boolean) {
        // Thirty seconds of real time; each pass idles the looper 16 ms and renders one frame at
        // the matching frame time.
        val end = System.currentTimeMillis() + 30_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            scene.render(nanos)
            nanos += 16_000_000
            if (cond()) return
            // On timeout the message lists every visible text.
            check(System.currentTimeMillis() < end) { "timed out; visible: ${nodes().map { it.first }}" }
            Thread.sleep(5)
        }
    }

    /** Writes off the main thread, which keeps running meanwhile: an edit made from it waits for it. */
    private fun write(block: suspend SettingsDataStore.() -> Unit) {
        // Launched on IO, so the store edit does not block the main looper that until keeps
        // idling.
        val edit = CoroutineScope(Dispatchers.IO).launch { store.block() }
        until { edit.isCompleted }
    }

    private fun visible(text: String) = nodes().any { text in it.first }
    /**
     * Looks the node up first, so it throws when the text is not shown.
     */
    private fun disabled(text: String) = node(text).config.contains(SemanticsProperties.Disabled)
    private fun click(text: String) {
        until { visible(text) && !disabled(text) }
        // Invokes the click action directly, without sending pointer events.
        node(text).config[SemanticsActions.OnClick].action!!.invoke()
    }
    /** Save is enabled once the draft is seeded from the store; an edit made before that is overwritten. */
    private fun awaitSeededDraft() = until { visible(s(R.string.action_save)) && !disabled(s(R.string.action_save)) }
    private fun type(label: String, value: String) {
        until { visible(label) }
        // Replaces the field's whole text with value.
        node(label).config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
    }

    @Test
    fun changedFieldIsSavedAndReadsBack() {
        backend.setTier("premium")
        // The premium model label shows once the tier has come back from the backend.
        until { visible(s(R.string.settings_server_llm_premium)) }
        awaitSeededDraft()
        click("Long")
        // The labels are formatted with 3 and 1. Both fields get text that does not parse as a
        // number.
        type(s(R.string.settings_every_n_tracks, 3), "abc")
        type(s(R.string.settings_music_fade_seconds, 1), "abc")
        click(s(R.string.action_save))
        until { store.storyLength.now() == StoryLength.LONG }
        // performSaveSettings: unparseable every-N gives the default 5, an unparseable fade 1.5 s,
        // which the store reads as its 0.7 s default.
        assertEquals(5, store.everyNTracks.now())
        assertEquals(0.7f, store.musicFadeSeconds.now())
    }

    @Test
    fun freeAccountKeepsPremiumSettingsLocked() {
        until { visible(s(R.string.settings_server_llm_free)) }
        // On the free tier the trigger period and the manual mode stay disabled.
        assertTrue(disabled(s(R.string.settings_every_n_tracks, 3)))
        assertTrue(disabled(s(R.string.mode_manual)))
        click(s(R.string.action_save))
        until { visible(s(R.string.settings_saved)) }
        // A save on the free tier keeps the period at 3.
        assertEquals(3, store.everyNTracks.now())
        assertTrue(disabled(s(R.string.settings_offline_cache)))
    }

    /** What a save leaves in the store, but for the save's own time stamps. */
    private fun written() = runBlocking { store.dataStore.data.first().asMap() } -
        SettingsDataStore.KEY_SUPPRESS_AUTO_STORY_UNTIL - SettingsDataStore.KEY_SECRETS_TOUCH + ("groq" to store.groqApiKey.now())

    @Test
    fun bothSaveButtonsWriteOneDraftAlikeAndKeepLockedSettings() {
        // Stored before the screen seeds its draft: a period of 7 and an old key.
        write { setTriggerEveryNTracks(7); setGroqApiKey("gsk_old") }
        until { visible(s(R.string.settings_server_llm_free)) }
        awaitSeededDraft()
        click("Long")
        // Empties the key field, so the test step ends by asking for a key.
        type(s(R.string.settings_groq_api_key), "")
        click(s(R.string.settings_groq_save_test))
        until { visible(s(R.string.settings_llm_check_api_key)) }
        // A snapshot of what the save-and-test button stored, compared with what Save writes next.
        val byTest = written()
        click(s(R.string.action_save))
        until { visible(s(R.string.settings_saved)) }
        assertEquals(byTest, written())
        // The locked period 7 survives both saves, and both saves store LONG.
        assertEquals(7, store.everyNTracks.now())
        assertEquals(StoryLength.LONG, store.storyLength.now())
    }

    @Test
    fun russianSavedRecreatesTheActivityInRussian() {
        // A MainActivity becomes the screen's host, so saving a language can recreate it.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        val first = activity.get()
        host.value = first
        awaitSeededDraft()
        click(s(R.string.settings_language_ru))
        click(s(R.string.action_save))
        // A recreation shows as a new activity instance in the controller.
        until { activity.get() !== first }
        // The recreated activity resolves its strings in Russian.
        assertEquals("Настройки", activity.get().getString(R.string.settings_title))
    }

    @Test
    fun offlineCacheSwitchIsSavedOnPremium() {
        backend.setTier("premium")
        // On premium the offline cache switch is enabled, and its new value is saved.
        click(s(R.string.settings_offline_cache))
        click(s(R.string.action_save))
        until { store.offlineAudioCacheEnabled.now() }
    }

    @Test
    fun englishForbiddenByPolicyShowsTheDialogAndKeepsTheLanguage() {
        until { visible(s(R.string.settings_server_llm_free)) }
        // English is refused here, and the policy dialog is shown instead.
        click(s(R.string.settings_language_en))
        until { visible(s(R.string.settings_language_en_blocked_title)) }
        click(s(R.string.action_cancel))
        until { !visible(s(R.string.settings_language_en_blocked_title)) }
        // Cancelling keeps the stored language at SYSTEM.
        assertEquals(AppLanguage.SYSTEM, store.appLanguage.now())
    }

    @Test
    fun connectionTestNeedsAKeyThenReportsTheBackend() {
        // With no key entered, the connection test asks for one first.
        click(s(R.string.settings_groq_save_test))
        until { visible(s(R.string.settings_llm_check_api_key)) }
        type(s(R.string.settings_groq_api_key), "gsk_test")
        click(s(R.string.settings_groq_save_test))
        until { visible(s(R.string.settings_groq_test_ok)) }
        // The successful test has stored the typed key.
        assertEquals("gsk_test", store.groqApiKey.now())
    }

    @Test
    fun leavingTheScreenSyncsSettingsWithTheServer() {
        until { visible(s(R.string.action_save)) }
        // Takes the screen out of the composition. Leaving it writes a sync time stamp above zero.
        shown.value = false
        until { store.settingsSyncedAt.now() > 0L }
    }

    @Test
    fun tourStepsForwardAndRecordsCompletion() {
        // With the tour pending, the screen opens on its first step.
        write { setSettingsTourPending(true) }
        until { visible(s(R.string.tour_step_mode_title)) }
        click("Далее")
        until { visible(s(R.string.tour_step_trigger_title)) }
        // Five more steps reach the AI step, where the final tap ends the tour.
        repeat(5) { click("Далее") }
        until { visible(s(R.string.tour_step_ai_title)) }
        click("Готово")
        until { store.settingsTourCompleted.now() }
        assertFalse(store.settingsTourPending.now())
    }
}
