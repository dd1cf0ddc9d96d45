/*
 * Reads the current backend URL from settings and sends the entered email and code to the account
 * auth manager, returning its login result unchanged.
 */
package com.alrario.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.alrario.app.AlraRioApp
import com.alrario.app.data.remote.AccountAuthManager
import kotlinx.coroutines.flow.first

suspend fun verifyEmailLoginCode(
    app: AlraRioApp,
    context: Context,
    email: MutableState<String>,
    code: MutableState<String>,
): AccountAuthManager.AccountLoginResult {
    // first() takes one current value and stops collecting.
    val backendUrl = app.settingsDataStore.backendUrl.first()
    return app.accountAuthManager.verifyEmailLogin(
        backendUrl,
        email.value,
        code.value,
        context,
    )
}
