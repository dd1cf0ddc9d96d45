/*
 * Builds the login card's body, where tabs choose between e-mail and Telegram sign-in. The e-mail
 * path runs in two steps: first it sends a code to the typed address, then it verifies that code.
 * The card keeps its form state in remembered MutableState holders and hands those same holders to
 * suspend helpers launched on the caller's scope, so any write a helper makes redraws the form. A
 * LaunchedEffect keyed on the cooldown counts it down once a second. finishAccountLogin stores a
 * login result and then starts a sync on the app scope, and the job of that sync is kept in
 * accountLoginSync.
 */
package com.alrario.app.ui.screens

import android.content.Context
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.alrario.app.AlraRioApp
import com.alrario.app.R
import com.alrario.app.data.remote.AccountAuthManager
import com.alrario.app.ui.components.PrimaryStoryButton
import com.alrario.app.ui.components.TextStoryButton
import com.alrario.app.ui.theme.creamText
import com.alrario.app.ui.theme.mutedLavender
import com.alrario.app.util.StoryLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.telegram.login.TelegramLoginWidget

/** Whether the e-mail code signs in to an existing account or makes a new one. */
enum class EmailAuthFlow { LOGIN, REGISTER }

/** Which sign-in method the login card shows. */
enum class LoginMode { EMAIL, TELEGRAM }

/**
 * Resolves the account_login_help_ok string through the passed Context instead of LocalContext.
 */
@Composable
internal fun HelpDismissLabel(context: Context) {
    Text(context.getString(R.string.account_login_help_ok))
}

/** The header's round help glyph. */
@Composable
internal fun HelpIcon(context: Context) {
    // The Canvas draws no text, so the help title is attached as the content description for
    // accessibility services.
    val description = context.getString(R.string.account_login_help_title)
    Canvas(Modifier.size(24.dp).semantics { contentDescription = description }) {
        // r is half the smaller side, so the glyph is centred at (r, r). The ring's radius is r -
        // 1.5, which keeps its 3px stroke inside the square.
        val r = size.minDimension / 2
        drawCircle(mutedLavender, r - 1.5f, style = Stroke(3f))
        // The bar runs from 0.85r to 1.5r down from the top, and the dot sits above it at 0.55r.
        // With r = 30px that puts the bar from y = 25.5 to 45 and the dot at y = 16.5, forming an
        // "i" mark.
        drawLine(creamText, Offset(r, r * 0.85f), Offset(r, r * 1.5f), strokeWidth = 3f)
        drawCircle(creamText, 2.5f, Offset(r, r * 0.55f))
    }
}

/** The login card's body: method tabs, the e-mail code form or the Telegram sign-in. */
@Composable
internal fun LoginGlassCardContent(
    app: AlraRioApp,
    scope: CoroutineScope,
    onLoggedIn: () -> Unit,
    onSkip: () -> Unit,
    emailFlow: EmailAuthFlow,
    setEmailFlow: (EmailAuthFlow) -> Unit,
    authConfig: AccountAuthManager.AuthConfig,
    loginMode: LoginMode,
    setLoginMode: (LoginMode) -> Unit,
) {
    val context = LocalContext.current
    // While true, the send and verify buttons are disabled.
    val busy = remember { mutableStateOf(false) }
    // Null hides the status line at the bottom of the card.
    val message = remember { mutableStateOf<String?>(null) }
    val email = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val displayName = remember { mutableStateOf("") }
    // Switches the form from the send step to the verify step.
    val codeSent = remember { mutableStateOf(false) }
    // Seconds left before a resend is offered; 0 means it can be offered now.
    val resendCooldown = remember { mutableStateOf(0) }
    val isRegister = emailFlow == EmailAuthFlow.REGISTER
    // Each decrement changes the key, which restarts the effect for another one-second wait. A
    // value of 30 therefore reaches 0 in about 30 seconds and then stays there. Leaving the
    // composition cancels any pending delay.
    LaunchedEffect(resendCooldown.value) {
        if (resendCooldown.value > 0) {
            delay(1000)
            resendCooldown.value -= 1
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The tabs appear only when both methods are available; otherwise the loginMode passed in
        // is shown as it is.
        if (authConfig.emailEnabled && authConfig.showsTelegramLogin) AuthMethodTextTabs(loginMode, setLoginMode)
        if (loginMode == LoginMode.TELEGRAM) {
            TelegramLoginContent(app, authConfig, onLoggedIn, message)
        } else {
            // Switching between login and register clears the message, so text from the other flow
            // doesn't linger.
            AuthFlowSegmentedControl(emailFlow) {
                setEmailFlow(it)
                message.value = null
            }
            if (isRegister) LoginField(displayName, R.string.account_auth_display_name, KeyboardType.Text)
            // The address is locked once a code is out; the change-email button below is the way
            // back to editing it.
            LoginField(email, R.string.settings_auth_email, KeyboardType.Email, enabled = !codeSent.value)
            if (!codeSent.value) {
                PrimaryStoryButton(context.getString(R.string.settings_auth_send_code), {
                    // Registration checks for a display name before any request is made.
                    if (isRegister && displayName.value.isBlank()) {
                        message.value = context.getString(R.string.account_auth_display_name_required)
                    } else {
                        // Launched on the caller's scope. The helper receives the state holders
                        // themselves, not copies of their values.
                        scope.launch { sendLoginEmailCode(app, isRegister, context, busy, message, email, codeSent, resendCooldown) }
                    }
                }, Modifier.fillMaxWidth(), enabled = !busy.value && email.value.isNotBlank())
            } else {
                // Uses a numeric keyboard for the mailed code.
                LoginField(code, R.string.settings_auth_code, KeyboardType.Number)
                PrimaryStoryButton(context.getString(R.string.settings_auth_verify), {
                    scope.launch {
                        verifyEmailAndLogin(app, onLoggedIn, context, busy, message, email, code, isRegister, displayName)
                    }
                }, Modifier.fillMaxWidth(), enabled = !busy.value && code.value.isNotBlank())
                // While the cooldown runs, a countdown text replaces the resend button.
                if (resendCooldown.value > 0) {
                    Text(context.getString(R.string.settings_auth_resend_in, resendCooldown.value), color = mutedLavender)
                } else {
                    TextStoryButton(context.getString(R.string.settings_auth_resend_code), {
                        scope.launch { resendLoginEmailCode(app, isRegister, context, busy, message, email, codeSent, resendCooldown) }
                    })
                }
                // Returns to the send step and clears the typed code; the e-mail address and the
                // cooldown are left as they are.
                TextStoryButton(context.getString(R.string.settings_auth_change_email), {
                    codeSent.value = false
                    code.value = ""
                })
            }
        }
        message.value?.let { Text(it, style = MaterialTheme.typography.bodyMedium, color = creamText) }
        // Skip is offered in both modes and in both steps.
        TextStoryButton(context.getString(R.string.account_login_skip), onSkip, Modifier.fillMaxWidth())
    }
}

/**
 * A single-line field bound two-way to a String state. label is a string resource id, resolved at
 * composition.
 */
@Composable
internal fun LoginField(state: MutableState<String>, label: Int, type: KeyboardType, enabled: Boolean = true) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        singleLine = true,
        label = { Text(LocalContext.current.getString(label)) },
        keyboardOptions = KeyboardOptions(keyboardType = type),
    )
}

/** Asks the backend to mail a code; on success the code field opens and the resend cooldown starts. */
suspend fun sendEmailCode(
    app: AlraRioApp,
    isRegister: Boolean,
    context: Context,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    email: MutableState<String>,
    codeSent: MutableState<Boolean>,
    resendCooldown: MutableState<Int>,
) {
    // busy is set here and cleared in finally, so the buttons come back after a success, a refusal
    // or an exception alike.
    busy.value = true
    message.value = null
    try {
        // Takes the backend URL's current value from the settings flow once.
        val backendUrl = app.settingsDataStore.backendUrl.first()
        // The request runs on the IO dispatcher; the state writes after it run back on the
        // caller's dispatcher.
        val result = withContext(Dispatchers.IO) {
            app.accountAuthManager.requestEmailCode(backendUrl, email.value, isRegister)
        }
        // The cooldown is taken from the result whether or not the code was sent.
        resendCooldown.value = result.resendInSeconds
        if (result.sent) {
            codeSent.value = true
            message.value = context.getString(R.string.settings_auth_code_sent)
        } else {
            // The backend's own error text is preferred; a null error falls back to the generic
            // failure string.
            message.value = result.error ?: context.getString(R.string.settings_auth_verify_failed)
        }
    } catch (e: Exception) {
        StoryLog.e("Email code request failed", e)
        // A non-blank exception message is shown as it is; otherwise the generic failure string is
        // used.
        message.value = e.message?.takeIf { it.isNotBlank() } ?: context.getString(R.string.settings_auth_verify_failed)
    } finally {
        busy.value = false
    }
}

/** Keeps the signed-in profile: cached for offline display and the account marked linked. */
suspend fun persistAccountLogin(app: AlraRioApp, login: AccountAuthManager.AccountLoginResult) {
    // A result without a profile writes nothing, and the linked flag is left as it was.
    val profile = login.profile ?: return
    app.settingsDataStore.saveAccountProfile(profile.toCached())
    // Set after the profile is saved; cachedProfile on the account screen reads the cached profile
    // only while this flag is true.
    app.settingsDataStore.setAccountLinked(true)
}

/** Stores the login, then syncs the account's data in the background. */
internal suspend fun finishAccountLogin(app: AlraRioApp, login: AccountAuthManager.AccountLoginResult) {
    // The profile is stored before the sync is scheduled, so the sync starts after the login is
    // persisted.
    persistAccountLogin(app, login)
    scheduleAccountLoginSync(app)
}

/** The sync the last login started; logout stops it, so it can't act for the account afterwards. */
internal var accountLoginSync: Job? = null

/** Syncs settings and history with the server on the app scope, so leaving the screen doesn't stop it. */
fun scheduleAccountLoginSync(app: AlraRioApp) {
    // The assignment replaces the reference to any earlier job, so only the latest sync is kept
    // for logout to stop.
    accountLoginSync = app.appScope.launch {
        // Whitespace and trailing slashes are removed, so a URL ending in "/" or "//" loses those
        // slashes.
        val backendUrl = app.settingsDataStore.backendUrl.first().trim().trimEnd('/')
        // A blank URL means there is no backend, and the sync is skipped without a message.
        if (backendUrl.isBlank()) return@launch
        // Any throwable is caught and logged as a warning, so a failed sync never propagates into
        // the app scope.
        runCatching { syncAccountLogin(app, backendUrl) }
            .onFailure { StoryLog.w("Account sync after login failed: ${it.message}") }
    }
}

/** Telegram sign-in: the login widget in a dialog; its payload is exchanged for a session. */
@Composable
private fun TelegramLoginContent(
    app: AlraRioApp,
    authConfig: AccountAuthManager.AuthConfig,
    onLoggedIn: () -> Unit,
    message: MutableState<String?>,
) {
    val context = LocalContext.current
    // This scope belongs to this content and is cancelled when it leaves the composition.
    val scope = rememberCoroutineScope()
    val showSheet = remember { mutableStateOf(false) }
    val sheetMessage = remember { mutableStateOf("") }
    val backendUrl = remember { mutableStateOf("") }
    // Loaded once, and left as an empty string until the settings flow delivers a value.
    LaunchedEffect(Unit) { backendUrl.value = app.settingsDataStore.backendUrl.first() }
    // The effect above is already started when this early return is taken.
    if (!authConfig.showsTelegramLogin) {
        Text(context.getString(R.string.settings_auth_telegram_not_configured), color = mutedLavender)
        return
    }
    Text(context.getString(R.string.settings_auth_telegram_hint), color = mutedLavender)
    PrimaryStoryButton(context.getString(R.string.settings_auth_open_login), { showSheet.value = true }, Modifier.fillMaxWidth())
    // The widget's callback launches the exchange on this content's scope for each payload it
    // delivers.
    if (showSheet.value) {
        AlertDialog(
            onDismissRequest = { showSheet.value = false },
            confirmButton = {
                TelegramLoginWidget(authConfig.telegramBotUsername) { payload ->
                    scope.launch {
                        runTelegramLogin(context, onLoggedIn, app, payload, backendUrl, sheetMessage, showSheet)
                        // Copies the dialog's result text to the card's message, so it also shows
                        // on the card itself.
                        message.value = sheetMessage.value
                    }
                }
            },
            title = { Text(context.getString(R.string.settings_auth_telegram), color = creamText) },
            text = { Text(sheetMessage.value.ifEmpty { context.getString(R.string.settings_auth_telegram_hint) }, color = mutedLavender) },
        )
    }
}
