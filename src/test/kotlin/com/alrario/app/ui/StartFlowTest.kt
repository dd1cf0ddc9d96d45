/*
 * Walks the first-run and home flows through the whole UI with Device, which builds the app and
 * lets the test tap, type, read visible texts and pass time. toHome reaches home: it grants
 * notification access, skips login, puts off radio mode and lets the caller handle the home tour.
 * Tests then check the screens against the settings store, the story repository and the backend
 * log the device exposes. until polls in 200 ms device steps, and a second Device shows what a
 * later start looks like.
 */
package com.alrario.app.ui

import com.alrario.app.R
import com.alrario.app.data.local.accountGateCompleted
import com.alrario.app.data.local.homeTourCompleted
import com.alrario.app.data.model.StoryResponse
import com.alrario.app.device.Device
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The screen size is fixed at 411 by 891 dp, so every test lays out the same.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class StartFlowTest {
    /**
     * Built lazily on first use in each test; the After hook closes it.
     */
    private val device by lazy { Device() }
    private val app get() = device.app
    private fun s(id: Int) = app.getString(id)
    /**
     * Matches substrings, so a resource text also counts when it is part of a longer visible text.
     */
    private fun sees(id: Int) = device.texts().any { s(id) in it }

    @After fun close() = device.close()

    private fun until(ms: Long = 10_000, done: () -> Boolean) {
        // The budget counts device time, not the wall clock: 10 000 ms allows 50 passes of 200 ms.
        var left = ms
        while (!done() && left > 0) { device.pass(200); left -= 200 }
        // Checks once more after the loop, so a timeout fails with the texts visible at that
        // moment.
        assertTrue("not reached; visible: ${device.texts()}", done())
    }

    private fun untilSeen(id: Int, ms: Long = 10_000) = until(ms) { sees(id) }

    /** First start to home; [tour] deals with the home tour the radio-mode onboarding queued (skipped by default). */
    private fun toHome(tour: () -> Unit = { device.tap("Пропустить") }) {
        // Access is granted first; the login step is only looked for afterwards.
        device.grantNotificationAccess()
        untilSeen(R.string.account_login_skip)
        device.tap(s(R.string.account_login_skip))
        untilSeen(R.string.radio_onboarding_later)
        // Radio mode is put off and the onboarding continued, which queues the home tour the next
        // step waits for.
        device.tap(s(R.string.radio_onboarding_later))
        device.tap(s(R.string.radio_onboarding_continue))
        untilSeen(R.string.home_tour_welcome_title)
        tour()
        // Home is reached once the manual story action is visible.
        untilSeen(R.string.action_manual_story)
    }

    @Test
    fun homeTourQueuedByRadioModeStepsThroughOnce() {
        toHome {
            // Each tap on Next must bring up the next step's body, five steps in this order,
            // before the final tap.
            for (body in listOf(
                R.string.home_tour_counter_body, R.string.home_tour_story_btn_body, R.string.home_tour_track_body,
                R.string.home_tour_history_body, R.string.home_tour_settings_body,
            )) {
                device.tap("Далее")
                untilSeen(body)
            }
            device.tap("Готово")
        }
        // The tour's end is stored on the screen's scope, after the tap.
        until { runBlocking { app.settingsDataStore.homeTourCompleted.first() } }
        assertTrue(!sees(R.string.home_tour_welcome_title) && !sees(R.string.home_tour_settings_body))
        // A second Device is a later start, and it must not show the tour again.
        Device().use { again -> assertTrue(again.texts().none { s(R.string.home_tour_welcome_title) in it }) }
    }

    @Test
    fun storyShowsItsTextThenTheFeedbackPromptWhoseVoteIsStoredOnce() {
        toHome()
        // Puts a playing player session with Nina Simone's Sinnerman on the device, so the manual
        // story has a track.
        device.player("com.spotify.music", true, listOf("Nina Simone", "Sinnerman", "Pastel Blues"))
        device.tap(s(R.string.action_manual_story))
        // The story's text is shown before the feedback prompt.
        until { device.texts().any { it.startsWith("This is") } }
        untilSeen(R.string.feedback_title, 30_000)
        device.tap(s(R.string.feedback_like))
        device.tap(s(R.string.feedback_like_interesting))
        device.tap(s(R.string.feedback_send))
        untilSeen(R.string.feedback_thanks)
        // The vote is stored as like together with the chosen reason.
        until { app.storyRepository.history.value.singleOrNull()?.vote == "like:interesting" }
        device.tap(s(R.string.nav_history))
        device.tap("Nina Simone — Sinnerman")
        assertTrue(sees(R.string.history_voted_like))
        device.back()
        device.tap(s(R.string.action_manual_story))
        // Waits until both stories are stored and no story session is active, then checks that no
        // prompt is shown.
        until(30_000) { app.storyRepository.history.value.size == 2 && !app.storyOrchestrator.isStorySessionActive() }
        device.settle()
        assertTrue("the voted story is not asked about again", !sees(R.string.feedback_title))
    }

    @Test
    fun firstRunGoesFromOnboardingThroughLoginAndRadioModeToHome() {
        // A first start shows the onboarding's open-settings action before any access is granted.
        assertTrue(sees(R.string.onboarding_open_settings))
        toHome()
        runBlocking {
            assertTrue(app.settingsDataStore.accountGateCompleted.first())
            assertTrue(app.settingsDataStore.radioModeOnboardingCompleted.first())
        }
        Device().use { again -> assertTrue("a later start opens home", again.texts().any { s(R.string.action_manual_story) in it }) }
    }

    @Test
    fun emailLoginRefusesAWrongCodeThenSignsInWithTheRightOne() {
        device.grantNotificationAccess()
        untilSeen(R.string.account_login_skip)
        device.tap(s(R.string.account_auth_tab_register))
        device.type(s(R.string.account_auth_display_name), "Ann")
        device.type(s(R.string.settings_auth_email), "ann@example.org")
        device.tap(s(R.string.settings_auth_send_code))
        untilSeen(R.string.settings_auth_code_sent)
        // The code is the last word of the newest backend log line that mentions the address.
        val code = device.backend.log.last { "ann@example.org" in it }.substringAfterLast(' ')
        // Always picks a code that differs from the real one.
        device.type(s(R.string.settings_auth_code), if (code == "000000") "111111" else "000000")
        device.tap(s(R.string.settings_auth_verify))
        // The backend's refusal shows as text containing "Wrong code".
        until { device.texts().any { "Wrong code" in it } }
        device.type(s(R.string.settings_auth_code), code)
        device.tap(s(R.string.settings_auth_verify))
        // A verified code moves on past login to the radio-mode onboarding.
        untilSeen(R.string.radio_onboarding_later)
        runBlocking { assertTrue(app.settingsDataStore.accountLinked.first()) }
    }

    @Test
    fun codeFormWantsADisplayNameToRegisterAndHoldsTheResend() {
        device.grantNotificationAccess()
        untilSeen(R.string.account_login_skip)
        device.tap(s(R.string.account_auth_tab_register))
        device.type(s(R.string.settings_auth_email), "bob@example.org")
        device.tap(s(R.string.settings_auth_send_code))
        // Without a display name, the register form stops before sending anything: the backend log
        // has no line for the address.
        assertTrue(sees(R.string.account_auth_display_name_required))
        assertTrue(device.backend.log.none { "bob@example.org" in it })
        device.type(s(R.string.account_auth_display_name), "Bob")
        device.tap(s(R.string.settings_auth_send_code))
        untilSeen(R.string.settings_auth_code_sent)
        // Compares with the resend label's text up to its first format placeholder, so any number
        // of remaining seconds matches.
        assertTrue(device.texts().any { it.startsWith(s(R.string.settings_auth_resend_in).substringBefore('%')) })
        // The resend button stays hidden while the countdown runs.
        assertTrue(!sees(R.string.settings_auth_resend_code))
    }

    @Test
    fun notificationTapBringsHomeBack() {
        // This test grants the notification permission before the flow; the other tests do not.
        device.grantNotificationPermission()
        toHome()
        device.player("com.spotify.music", true, listOf("Nina Simone", "Sinnerman", "Pastel Blues"))
        device.tap(s(R.string.nav_history))
        untilSeen(R.string.history_title)
        // Lets 1.5 s pass on History before the open action is fired.
        device.pass(1500)
        device.fire("open")
        // Home is up once History has left (a tap lands on the leaving screen until then).
        until { sees(R.string.action_manual_story) && !sees(R.string.history_empty) }
        device.tap(s(R.string.nav_history))
        untilSeen(R.string.history_empty)
        // A second open from History must bring home back again.
        device.fire("open")
        untilSeen(R.string.action_manual_story)
    }

    @Test
    fun homeManualStoryReachesTheOrchestrator() {
        toHome()
        device.player("com.spotify.music", true, listOf("Nina Simone", "Sinnerman", "Pastel Blues"))
        device.tap(s(R.string.action_manual_story))
        // The request reached the backend once one of its logged story requests names the track.
        until { device.backend.storyRequests.any { "Sinnerman" in it.toString() } }
    }

    @Test
    fun historyListsAStoredStory() {
        // Stored before the first screen shows, so History lists it from the start.
        runBlocking {
            val story = StoryResponse(artist = "Nina Simone", title = "Sinnerman", script = "Recorded in 1965.")
            // The key "Nina Simone — Sinnerman" is the text the History list shows and the test
            // taps.
            app.storyRepository.addHistoryEntry("Nina Simone — Sinnerman", story, story.script, "radio_host")
        }
        toHome()
        device.tap(s(R.string.nav_history))
        assertTrue(device.texts().any { "Nina Simone — Sinnerman" in it })
        device.tap("Nina Simone — Sinnerman")
        assertTrue(device.texts().any { "Recorded in 1965." in it })
    }

    @Test
    fun faqAccountAndSettingsOpenFromHome() {
        toHome()
        device.tap(s(R.string.faq_title))
        assertTrue(sees(R.string.faq_q1))
        // Back leaves the FAQ: home shows again and the FAQ question is gone.
        device.tap(s(R.string.action_back))
        assertTrue(sees(R.string.action_manual_story))
        assertEquals(false, sees(R.string.faq_q1))
        device.tap(s(R.string.nav_account))
        // The account screen shows its billing tab.
        assertTrue(sees(R.string.billing_tab))
        device.back()
        device.tap(s(R.string.nav_settings))
        assertTrue(sees(R.string.settings_title))
        // Opening settings for the first time leaves the settings tour pending.
        runBlocking { assertTrue(app.settingsDataStore.settingsTourPending.first()) }
        device.tap("Пропустить")
        // Skipping clears the pending flag in the store, which is written after the tap.
        until { runBlocking { !app.settingsDataStore.settingsTourPending.first() } }
        device.back()
        device.tap(s(R.string.nav_settings))
        assertTrue(sees(R.string.settings_title))
        // A second visit does not set the tour pending again.
        runBlocking { assertTrue(!app.settingsDataStore.settingsTourPending.first()) }
    }
}
