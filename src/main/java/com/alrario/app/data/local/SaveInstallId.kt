/*
 * Writes the given install ID unchanged, replacing any stored one.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

fun saveInstallId(prefs: MutablePreferences, installId: String) {
    prefs[SettingsDataStore.KEY_AUTH_INSTALL_ID] = installId
}
