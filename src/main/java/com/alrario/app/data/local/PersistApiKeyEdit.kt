package com.alrario.app.data.local

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

/**
 * Removes the legacy preference value and updates the secrets-touch marker.
 */
internal fun persistApiKeyEdit(prefs: MutablePreferences, legacyKey: Preferences.Key<String>) {
    prefs.remove(legacyKey)
    // Refreshed on every call, even when legacyKey was already absent.
    prefs[SettingsDataStore.KEY_SECRETS_TOUCH] = System.currentTimeMillis()
}
