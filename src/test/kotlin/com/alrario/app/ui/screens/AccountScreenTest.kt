/*
 * Renders AccountScreen alone in an ImageComposeScene inside a Robolectric activity and drives it
 * against the BackendStandIn server, reading what it shows through merged semantics text. frame
 * idles the main looper and renders one 16 ms frame. awaitFor repeats frames until a text or node
 * shows up, because the backend answers on other threads. tap sends a pointer move, press and
 * release at a node's centre. login signs in by calling the screen's email-code functions
 * directly, so a test can start from a linked account.
 */
package com.alrario.app.ui.screens

import android.app.Activity
import android.os.Looper
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.Density
import com.alrario.app.AlraRioApp
import com.alrario.app.R
import com.alrario.app.backend.BackendStandIn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountScreenTest {
    private val backend = BackendStandIn()
    /**
     * A real activity serves as the screen's LocalContext, so links the screen opens land in its
     * started-activity queue.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val app = activity.application as AlraRioApp
    private var scene: ImageComposeScene? = null
    /**
     * The scene's frame clock in nanoseconds, advanced 16 ms per render.
     */
    private var nanos = 0L

    @Before fun pointAtStandIn() {
        // Points every request the screen makes at this test's backend.
        runBlocking { app.settingsDataStore.setBackendUrl(backend.url) }
    }

    @After fun close() {
        scene?.close()
        backend.close()
    }

    private fun s(id: Int) = app.getString(id)

    private fun open(billing: Boolean) {
        // Closes any earlier scene, so reopening starts the screen fresh.
        scene?.close()
        // 411 by 1600 px at density 1 leaves room for the whole screen. Unconfined runs the
        // scene's coroutines straight away on the calling thread.
        scene = ImageComposeScene(411, 1600, Density(1f), coroutineContext = Dispatchers.Unconfined) {
            CompositionLocalProvider(LocalContext provides activity) { AccountScreen(onBack = {}, onOpenLogin = {}, billing = billing) }
        }
    }

    /**
     * Pairs each merged node that carries text with its joined text; nodes without text are
     * dropped.
     */
    private fun nodes() = scene!!.semanticsOwners.flatMap { it.getAllSemanticsNodes(mergingEnabled = true) }
        .mapNotNull { n -> n.config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text }?.let { it to n } }

    private fun texts() = nodes().map { it.first }

    private fun frame() {
        // Runs pending main-looper work before each frame, so posted results appear in the render.
        shadowOf(Looper.getMainLooper()).idle()
        scene!!.render(nanos)
        nanos += 16_000_000
    }

    /** Renders until [find] finds something (the backend answers on other threads). */
    private fun <T> awaitFor(what: String, find: () -> T?): T {
        // The 10 s limit is real time, with a 10 ms sleep between frames.
        val end = System.currentTimeMillis() + 10_000
        frame()
        while (true) {
            // Returns as soon as find gives something other than null.
            find()?.let { return it }
            assertTrue("$what not shown in ${texts()}", System.currentTimeMillis() < end)
            Thread.sleep(10)
            frame()
        }
    }

    private fun await(text: String) = awaitFor(text) { text.takeIf { it in texts() } }

    /** Taps the last enabled node showing [text]: a dialog's button over the screen's own. */
    private fun tap(text: String) {
        val c = awaitFor(text) {
            // The last match wins, so with a dialog open its button is chosen over the same label
            // below it. Disabled nodes are skipped.
            nodes().lastOrNull { it.first == text && SemanticsProperties.Disabled !in it.second.config }
        }.second.boundsInWindow.center
        // The pointer events are stamped at the scene's current frame time, one millisecond apart.
        val t = nanos / 1_000_000
        listOf(PointerEventType.Move, PointerEventType.Press, PointerEventType.Release)
            .forEachIndexed { i, type -> scene!!.sendPointerEvent(type, c, timeMillis = t + i) }
        // Five frames let the click and the recomposition it causes go through.
        repeat(5) { frame() }
    }

    private fun login(email: String) = runBlocking {
        val mail = mutableStateOf(email)
        val message = mutableStateOf<String?>(null)
        // Requests a login code for the address. Every state holder is fresh, and only message is
        // read back afterwards.
        sendLoginEmailCode(app, true, app, mutableStateOf(false), message, mail, mutableStateOf(false), mutableStateOf(0))
        // The code is the last word of the backend's latest "login code for" line for this
        // address.
        val code = backend.log.last { it.startsWith("login code for $email") }.substringAfterLast(' ')
        var loggedIn = false
        // Verifies with that code and the display name Ann; the callback sets loggedIn.
        verifyEmailAndLogin(app, { loggedIn = true }, app, mutableStateOf(false), message,
            mail, mutableStateOf(code), true, mutableStateOf("Ann"))
        // On failure the assertion text carries the message the flow left.
        assertTrue("login: ${message.value}", loggedIn)
    }

    @Test
    fun profileAfterEmailLoginAndLogoutClearsSession() {
        login("ann@example.org")
        open(billing = false)
        await("${s(R.string.settings_auth_email)}: ann@example.org")
        assertTrue(s(R.string.settings_auth_linked) in texts())
        // Tapped twice: the second tap takes the last enabled node with the label, which is a
        // dialog's button when one is open.
        tap(s(R.string.settings_auth_logout))
        tap(s(R.string.settings_auth_logout))
        await(s(R.string.settings_auth_logout_done))
        assertTrue(s(R.string.settings_auth_not_linked) in texts())
        runBlocking {
            assertEquals("", app.settingsDataStore.accountEmail.first())
            assertFalse(app.settingsDataStore.accountLinked.first())
            // The account's token went with the session: the next request is the install's.
            assertNull(app.accountAuthManager.fetchProfile(backend.url))
        }
    }

    @Test
    fun cachedProfileWithTheSignUpNameShowsWhileTheBackendIsClosed() {
        login("cat@example.org")
        // With the backend closed, the screen can only show what the login left stored.
        backend.close()
        open(billing = false)
        await("${s(R.string.settings_auth_email)}: cat@example.org")
        assertTrue("${s(R.string.account_profile_display_name)}: Ann" in texts())
    }

    @Test
    fun telegramLinkThroughTheSignInStandIn() {
        login("tg@example.org")
        open(billing = false)
        tap(s(R.string.settings_auth_link_telegram))
        tap("Log in with Telegram")
        await("${s(R.string.settings_auth_telegram)}: @listener_of_standin_login_bot")
        assertTrue(s(R.string.settings_auth_success) in texts())
        assertTrue("${s(R.string.settings_auth_email)}: tg@example.org" in texts())
        assertTrue("${s(R.string.account_profile_display_name)}: Ann" in texts())
    }

    @Test
    fun playPurchaseStaysUnpaid() {
        // Setting the Play Store package as installer makes the screen offer the Play purchase,
        // shown by its hint.
        @Suppress("DEPRECATION") app.packageManager.setInstallerPackageName(app.packageName, "com.android.vending")
        open(billing = true)
        await(s(R.string.billing_play_hint))
        tap(s(R.string.billing_subscribe_cta))
        // The second tap lands on the last enabled node with the subscribe label.
        tap(s(R.string.billing_subscribe_cta))
        await(s(R.string.billing_payment_failed))
        // After the failed payment the basic price is still shown, and premium is not.
        assertTrue(s(R.string.billing_basic_price) in texts())
        assertFalse(s(R.string.settings_auth_premium) in texts())
    }

    @Test
    fun webPurchaseNeedsAnEmailThenShowsTheStandInsPaymentUrl() {
        open(billing = true)
        tap(s(R.string.billing_subscribe_cta))
        tap(s(R.string.billing_subscribe_cta))
        // Without an email, the web purchase stops at the email requirement.
        await(s(R.string.billing_email_required))
        login("bob@example.org")
        open(billing = true)
        // After login the yearly plan is chosen before subscribing.
        tap(s(R.string.billing_plan_year))
        tap(s(R.string.billing_subscribe_cta))
        tap(s(R.string.billing_subscribe_cta))
        await("${backend.url}/pay?plan=year")
        // The payment URL is opened as an activity, with the backend's pay path for the chosen
        // plan.
        assertEquals("${backend.url}/pay?plan=year", shadowOf(activity).nextStartedActivity?.dataString)
        // No installer is set in this test, so the Play hint is absent.
        assertFalse(s(R.string.billing_play_hint) in texts())
    }

    @Test
    fun cardUnlinkRefusedShowsTheReasonThenConfirmedUnlinks() {
        // The card is saved when the screen loads, so the unlink action shows.
        backend.setCardSaved(true)
        open(billing = true)
        await(s(R.string.billing_unlink_card))
        // Cleared before the tap, so the first confirm is refused with the backend's reason.
        backend.setCardSaved(false)
        tap(s(R.string.billing_unlink_card))
        tap(s(R.string.billing_unlink_card_confirm))
        await("No card is saved")
        // With the card saved again, the second confirm unlinks it.
        backend.setCardSaved(true)
        tap(s(R.string.billing_unlink_card_confirm))
        await(s(R.string.billing_unlink_card_done))
        assertFalse(s(R.string.billing_unlink_card) in texts())
    }
}
