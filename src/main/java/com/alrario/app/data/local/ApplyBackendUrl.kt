/*
 * Writes the backend URL into the mutable DataStore preferences only after passing it through the
 * shared normalization rules.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.MutablePreferences
import com.alrario.app.util.BackendUrlRules

internal fun MutablePreferences.applyBackendUrl(url: String) {
    this[SettingsDataStore.KEY_BACKEND_URL] = BackendUrlRules.normalizeBackendUrl(url)
}
