/*
 * Stores the power mode by id and derives the monitor pause flag from it.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.MutablePreferences
import com.alrario.app.domain.AppPowerMode

fun setAppPowerMode(prefs: MutablePreferences, mode: AppPowerMode) {
    prefs[SettingsDataStore.KEY_APP_POWER_MODE] = mode.id
    // Only OFF counts as paused by the user.
    prefs[SettingsDataStore.KEY_MONITOR_PAUSED_BY_USER] = (mode == AppPowerMode.OFF)
}
