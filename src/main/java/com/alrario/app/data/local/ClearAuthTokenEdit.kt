package com.alrario.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

/** Clears the locally cached access token and its expiry. */
internal fun clearAuthTokenEdit(prefs: MutablePreferences) {
    // Both are removed together, so no expiry is left behind without its token.
    prefs.remove(SettingsDataStore.KEY_AUTH_ACCESS_TOKEN)
    prefs.remove(SettingsDataStore.KEY_AUTH_EXPIRES_AT)
}
