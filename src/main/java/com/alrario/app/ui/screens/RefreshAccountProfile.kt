/*
 * Fetches the latest account profile from the current backend; when one arrives it is shown and
 * cached in settings, and a null result leaves both unchanged.
 */
package com.alrario.app.ui.screens

import androidx.compose.runtime.MutableState
import com.alrario.app.AlraRioApp
import com.alrario.app.data.remote.AccountAuthManager

internal suspend fun refreshAccountProfile(
    app: AlraRioApp,
    backendUrl: MutableState<String>,
    profile: MutableState<AccountAuthManager.AccountProfile?>
) {
    val manager = app.accountAuthManager
    val baseUrl = backendUrl.value
    val latest = manager.fetchProfile(baseUrl)
    if (latest != null) {
        profile.value = latest
        app.settingsDataStore.saveAccountProfile(latest.toCached())
    }
}
