/*
 * Reads the backend URL from Compose state once per call and asks the app's account auth manager
 * to link the given Telegram payload against that server.
 */
package com.alrario.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.alrario.app.AlraRioApp
import com.alrario.app.data.remote.AccountAuthManager
import org.json.JSONObject

internal suspend fun linkTelegramAccount(
    app: AlraRioApp,
    payload: JSONObject,
    context: Context,
    backendUrl: MutableState<String>
): AccountAuthManager.AccountLoginResult {
    val accountManager = app.accountAuthManager
    val baseUrl = backendUrl.value
    return accountManager.linkTelegram(baseUrl, payload, context)
}
