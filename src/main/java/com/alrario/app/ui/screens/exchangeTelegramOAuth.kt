/*
 * Passes a Telegram OAuth code, verifier and redirect URI to the account manager's link call.
 */
package com.alrario.app.ui.screens

import android.content.Context

import com.alrario.app.AlraRioApp
import com.alrario.app.data.remote.AccountAuthManager

/**
 * The login result and any exceptions come back unchanged from linkTelegramOAuth.
 */
private suspend fun exchangeTelegramOAuth(
    app: AlraRioApp,
    backendUrl: String,
    code: String,
    verifier: String,
    redirectUri: String,
    context: Context
): AccountAuthManager.AccountLoginResult =
    app.accountAuthManager.linkTelegramOAuth(backendUrl, code, verifier, redirectUri, context)
