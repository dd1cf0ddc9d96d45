/*
 * Completes a login from Telegram account linking by handing it to the shared finishAccountLogin
 * step.
 */
package com.alrario.app.ui.screens

import com.alrario.app.AlraRioApp
import com.alrario.app.data.remote.AccountAuthManager

internal suspend fun finishLinkedTelegramLogin(
    app: AlraRioApp,
    login: AccountAuthManager.AccountLoginResult
) {
    finishAccountLogin(app, login)
}
