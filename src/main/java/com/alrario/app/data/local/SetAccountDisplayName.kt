package com.alrario.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

// A blank name clears the stored value; otherwise it is capped at 64 characters.
fun setAccountDisplayName(prefs: MutablePreferences, name: String) {
    val trimmed = name.trim()
    if (trimmed.isBlank()) {
        prefs.remove(SettingsDataStore.KEY_ACCOUNT_DISPLAY_NAME)
    } else {
        // The cap applies after trimming, so 70 characters keep the first 64.
        prefs[SettingsDataStore.KEY_ACCOUNT_DISPLAY_NAME] = trimmed.take(64)
    }
}
