/*
 * Fetches the latest profile from the current backend, shows it, caches it and then marks the
 * account linked in settings; a null fetch returns before any of these writes.
 */
package com.alrario.app.ui.screens

import androidx.compose.runtime.MutableState
import com.alrario.app.AlraRioApp
import com.alrario.app.data.remote.AccountAuthManager

internal suspend fun syncAccountProfileAndLink(
    app: AlraRioApp,
    backendUrl: MutableState<String>,
    profile: MutableState<AccountAuthManager.AccountProfile?>
) {
    val manager = app.accountAuthManager
    val baseUrl = backendUrl.value
    val latest = manager.fetchProfile(baseUrl) ?: return
    profile.value = latest
    app.settingsDataStore.saveAccountProfile(latest.toCached())
    app.settingsDataStore.setAccountLinked(true)
}
