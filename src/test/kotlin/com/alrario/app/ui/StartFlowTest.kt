package com.alrario.app.ui

import com.alrario.app.R
import com.alrario.app.data.local.accountGateCompleted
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

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class StartFlowTest {
    private val device by lazy { Device() }
    private val app get() = device.app
    private fun s(id: Int) = app.getString(id)
    private fun sees(id: Int) = device.texts().any { s(id) in it }

    @After fun close() = device.close()

    private fun untilSeen(id: Int, ms: Long = 10_000) {
        var left = ms
        while (!sees(id) && left > 0) { device.pass(200); left -= 200 }
        assertTrue("${s(id)} not shown; visible: ${device.texts()}", sees(id))
    }

    private fun toHome() {
        device.grantNotificationAccess()
        untilSeen(R.string.account_login_skip)
        device.tap(s(R.string.account_login_skip))
        untilSeen(R.string.radio_onboarding_later)
        device.tap(s(R.string.radio_onboarding_later))
        device.tap(s(R.string.radio_onboarding_continue))
        untilSeen(R.string.action_manual_story)
    }

    @Test
    fun firstRunGoesFromOnboardingThroughLoginAndRadioModeToHome() {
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
        val code = device.backend.log.last { "ann@example.org" in it }.substringAfterLast(' ')
        device.type(s(R.string.settings_auth_code), if (code == "000000") "111111" else "000000")
        device.tap(s(R.string.settings_auth_verify))
        assertTrue(device.texts().any { "Wrong code" in it })
        device.type(s(R.string.settings_auth_code), code)
        device.tap(s(R.string.settings_auth_verify))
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
        assertTrue(sees(R.string.account_auth_display_name_required))
        assertTrue(device.backend.log.none { "bob@example.org" in it })
        device.type(s(R.string.account_auth_display_name), "Bob")
        device.tap(s(R.string.settings_auth_send_code))
        untilSeen(R.string.settings_auth_code_sent)
        assertTrue(device.texts().any { it.startsWith(s(R.string.settings_auth_resend_in).substringBefore('%')) })
        assertTrue(!sees(R.string.settings_auth_resend_code))
    }

    @Test
    fun notificationTapBringsHomeBack() {
        device.grantNotificationPermission()
        toHome()
        device.player("com.spotify.music", true, listOf("Nina Simone", "Sinnerman", "Pastel Blues"))
        device.tap(s(R.string.nav_history))
        untilSeen(R.string.history_title)
        device.pass(1500)
        device.fire("open")
        untilSeen(R.string.action_manual_story)
    }

    @Test
    fun homeManualStoryReachesTheOrchestrator() {
        toHome()
        device.player("com.spotify.music", true, listOf("Nina Simone", "Sinnerman", "Pastel Blues"))
        device.tap(s(R.string.action_manual_story))
        device.pass(3000)
        assertTrue(device.backend.storyRequests.any { "Sinnerman" in it.toString() })
    }

    @Test
    fun historyListsAStoredStory() {
        runBlocking {
            val story = StoryResponse(artist = "Nina Simone", title = "Sinnerman", script = "Recorded in 1965.")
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
        device.tap(s(R.string.action_back))
        assertTrue(sees(R.string.action_manual_story))
        assertEquals(false, sees(R.string.faq_q1))
        device.tap(s(R.string.nav_account))
        assertTrue(sees(R.string.billing_tab))
        device.back()
        device.tap(s(R.string.nav_settings))
        assertTrue(sees(R.string.settings_title))
        runBlocking { assertTrue(app.settingsDataStore.settingsTourPending.first()) }
    }
}
