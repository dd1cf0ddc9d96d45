package com.alrario.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

/** Stores the time the settings were last synced. */
internal fun markSettingsSyncedEdit(prefs: MutablePreferences, updatedAt: Long) {
    // Overwrites every time, so an older updatedAt moves the synced time backwards.
    prefs[SettingsDataStore.KEY_SETTINGS_SYNCED_AT] = updatedAt
}
