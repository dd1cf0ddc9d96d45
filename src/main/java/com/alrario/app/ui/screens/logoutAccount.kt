package com.alrario.app.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.alrario.app.AlraRioApp
import com.alrario.app.R
import com.alrario.app.data.remote.AccountAuthManager
import kotlinx.coroutines.cancelAndJoin

internal suspend fun logoutAccount(
    app: AlraRioApp,
    context: Context,
    profileState: MutableState<AccountAuthManager.AccountProfile?>,
    messageState: MutableState<String>,
    showLogoutConfirmState: MutableState<Boolean>
) {
    // The stored session is cleared before the profile is nulled, so the UI drops the account only
    // after storage no longer holds it; the login's sync is stopped first.
    accountLoginSync?.cancelAndJoin()
    app.settingsDataStore.clearAccountSession()
    // The account's token goes too: the next request registers as the install again.
    app.settingsDataStore.clearAuthToken()
    profileState.value = null
    messageState.value = context.getString(R.string.settings_auth_logout_done)
    showLogoutConfirmState.value = false
}
