/*
 * Passes a finished account login result on to finishAccountLogin and adds no logic of its own.
 */
package com.alrario.app.ui.screens

import com.alrario.app.AlraRioApp
import com.alrario.app.data.remote.AccountAuthManager

internal suspend fun completeAccountLogin(
    app: AlraRioApp,
    result: AccountAuthManager.AccountLoginResult
) {
    finishAccountLogin(app, result)
}
