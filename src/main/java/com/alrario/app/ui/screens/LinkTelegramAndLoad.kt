/*
 * Links a Telegram account on the IO dispatcher, then completes the login and updates the settings
 * UI state: the message text, the sheet's visibility and the shown profile.
 */
package com.alrario.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.alrario.app.AlraRioApp
import com.alrario.app.R
import com.alrario.app.data.remote.AccountAuthManager
import com.alrario.app.util.StoryLog
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun linkTelegramAndLoad(
    context: Context,
    app: AlraRioApp,
    payload: JSONObject,
    backendUrl: MutableState<String>,
    message: MutableState<String>,
    showTelegramSheet: MutableState<Boolean>,
    profile: MutableState<AccountAuthManager.AccountProfile?>
) {
    try {
        val result = withContext(Dispatchers.IO) {
            linkTelegramAccount(app, payload, context, backendUrl)
        }
        // A null profile means linking failed: the server's error, or else a generic failure
        // string, is shown and the sheet stays open.
        if (result.profile == null) {
            message.value = result.error ?: context.getString(R.string.settings_auth_verify_failed)
            return
        }
        withContext(Dispatchers.IO) {
            completeAccountLogin(app, result)
        }
        // UI state changes only after login completes, so an exception there reaches the catch and
        // the sheet stays open.
        message.value = context.getString(R.string.settings_auth_success)
        showTelegramSheet.value = false
        profile.value = result.profile
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        StoryLog.e("Telegram link failed", error)
        message.value = error.message ?: context.getString(R.string.settings_auth_verify_failed)
    }
}
