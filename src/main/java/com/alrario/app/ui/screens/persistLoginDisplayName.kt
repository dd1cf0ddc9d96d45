/*
 * Saves a finished account login, and for a registration with a non-blank entered name also stores
 * that name as the account display name.
 */
package com.alrario.app.ui.screens

import androidx.compose.runtime.MutableState
import com.alrario.app.AlraRioApp
import com.alrario.app.data.remote.AccountAuthManager

suspend fun persistLoginDisplayName(
    app: AlraRioApp,
    login: AccountAuthManager.AccountLoginResult,
    isRegister: Boolean,
    displayName: MutableState<String>,
) {
    // Runs first, so the login is kept even when no name is saved.
    persistAccountLogin(app, login)
    // On registration the chosen display name is stored as well
    if (isRegister && displayName.value.isNotBlank()) {
        app.settingsDataStore.setAccountDisplayName(displayName.value)
    }
}
