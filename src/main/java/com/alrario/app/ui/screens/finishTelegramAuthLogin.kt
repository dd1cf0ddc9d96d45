/*
 * A private twin of that step, which passes the Telegram login result to finishAccountLogin
 * unchanged.
 */
package com.alrario.app.ui.screens

import com.alrario.app.AlraRioApp
import com.alrario.app.data.remote.AccountAuthManager

private suspend fun finishTelegramAuthLogin(
    app: AlraRioApp,
    login: AccountAuthManager.AccountLoginResult
) {
    finishAccountLogin(app, login)
}
