/*
 * Gives the resend action its own suspend entry point. sendEmailCode does all the work on the
 * caller's own MutableState holders, so anything it writes to them reaches the caller's screen
 * state.
 */
package com.alrario.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.alrario.app.AlraRioApp

/**
 * Forwards every argument unchanged to sendEmailCode, so it behaves exactly like
 * sendLoginEmailCode.
 */
suspend fun resendLoginEmailCode(
    app: AlraRioApp,
    isRegister: Boolean,
    context: Context,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    email: MutableState<String>,
    codeSent: MutableState<Boolean>,
    resendCooldown: MutableState<Int>,
) {
    sendEmailCode(app, isRegister, context, busy, message, email, codeSent, resendCooldown)
}
