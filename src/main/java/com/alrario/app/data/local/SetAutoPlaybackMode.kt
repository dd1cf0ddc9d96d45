/*
 * Writes the auto-intercept and manual-mode flags as opposites, so they change together.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

fun setAutoPlaybackMode(prefs: MutablePreferences, autoEnabled: Boolean) {
    prefs[SettingsDataStore.KEY_AUTO_INTERCEPT] = autoEnabled
    prefs[SettingsDataStore.KEY_MANUAL_MODE] = !autoEnabled
}
