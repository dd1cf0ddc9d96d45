/*
 * Persists the chosen language by its id, not by its enum name.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.MutablePreferences
import com.alrario.app.domain.AppLanguage

fun setAppLanguage(prefs: MutablePreferences, language: AppLanguage) {
    prefs[SettingsDataStore.KEY_APP_LANGUAGE] = language.id
}
