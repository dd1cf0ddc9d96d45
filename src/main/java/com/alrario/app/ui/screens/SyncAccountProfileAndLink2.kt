package com.alrario.app.ui.screens

import androidx.compose.runtime.MutableState
import com.alrario.app.AlraRioApp
import com.alrario.app.data.local.toCached
import com.alrario.app.data.remote.AccountAuthManager

private suspend fun syncAccountProfileAndLink(
    app: AlraRioApp,
    backendUrl: MutableState<String>,
    profile: MutableState<AccountAuthManager.AccountProfile?>
) {
    // Without a profile nothing changes; the profile is cached before the account is marked
    // linked.
    val latest = app.accountAuthManager.fetchProfile(backendUrl.value) ?: return
    profile.value = latest
    app.settingsDataStore.saveAccountProfile(latest.toCached())
    app.settingsDataStore.setAccountLinked(true)
}
