/*
 * Runs the email-code verification step: it marks the form busy, verifies the code on the IO
 * dispatcher, then either saves the login, schedules a sync and calls onLoggedIn, or shows an
 * error message.
 */
package com.alrario.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.alrario.app.AlraRioApp
import com.alrario.app.R
import com.alrario.app.util.StoryLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun verifyEmailAndLogin(
    app: AlraRioApp,
    onLoggedIn: () -> Unit,
    context: Context,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    email: MutableState<String>,
    code: MutableState<String>,
    isRegister: Boolean,
    displayName: MutableState<String>,
) {
    busy.value = true
    // Cleared so an earlier error is not shown during this attempt.
    message.value = null
    try {
        val login = withContext(Dispatchers.IO) {
            verifyEmailLoginCode(app, context, email, code)
        }
        if (login.profile != null) {
            withContext(Dispatchers.IO) {
                persistLoginDisplayName(app, login, isRegister, displayName)
            }
            scheduleAccountLoginSync(app)
            onLoggedIn()
        } else {
            // A result without a profile counts as failure; the returned error wins, otherwise a
            // generic string.
            message.value = login.error ?: context.getString(R.string.settings_auth_verify_failed)
        }
    } catch (e: Exception) {
        StoryLog.e("Email verify failed", e)
        message.value = e.message?.takeIf { it.isNotBlank() } ?: context.getString(R.string.settings_auth_verify_failed)
    } finally {
        // Runs on success, failure and exception alike, so the busy flag is always reset.
        busy.value = false
    }
}
