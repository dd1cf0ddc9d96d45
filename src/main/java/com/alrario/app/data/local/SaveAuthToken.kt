/*
 * Stores the access token and its expiry time in milliseconds in the same preferences edit.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

fun saveAuthToken(
    prefs: MutablePreferences,
    token: String,
    expiresAtMs: Long,
) {
    prefs[SettingsDataStore.KEY_AUTH_ACCESS_TOKEN] = token
    prefs[SettingsDataStore.KEY_AUTH_EXPIRES_AT] = expiresAtMs
}
