/*
 * Runs a Telegram login from a JSON payload and reports the outcome through Compose state. Linking
 * and then finishing run on the IO dispatcher, in that order. The message, sheet and onLoggedIn
 * updates then happen back on the calling context.
 */
package com.alrario.app.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.alrario.app.AlraRioApp
import com.alrario.app.R
import com.alrario.app.util.StoryLog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal suspend fun runTelegramLogin(
    context: Context,
    onLoggedIn: () -> Unit,
    app: AlraRioApp,
    payload: JSONObject,
    backendUrlState: MutableState<String>,
    messageState: MutableState<String>,
    showSheetState: MutableState<Boolean>
) {
    try {
        val loginResult = withContext(Dispatchers.IO) {
            linkTelegramAccount(app, payload, context, backendUrlState)
        }
        // A null profile means linking failed, so the sheet stays open and the returned error, or
        // a generic one, is shown.
        if (loginResult.profile == null) {
            messageState.value = loginResult.error ?: context.getString(R.string.settings_auth_verify_failed)
            return
        }
        withContext(Dispatchers.IO) {
            finishLinkedTelegramLogin(app, loginResult)
        }
        messageState.value = context.getString(R.string.settings_auth_success)
        showSheetState.value = false
        onLoggedIn()
    } catch (exception: Exception) {
        StoryLog.e("Telegram login failed", exception)
        // Exceptions from either step end here and leave the sheet open.
        messageState.value = exception.message ?: context.getString(R.string.settings_auth_verify_failed)
    }
}
