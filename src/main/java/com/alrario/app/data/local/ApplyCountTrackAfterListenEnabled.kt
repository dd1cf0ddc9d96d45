/*
 * Stores the count-after-listen toggle and, when switching it on, makes sure a listen threshold
 * exists.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyCountTrackAfterListenEnabled(enabled: Boolean) {
    this[SettingsDataStore.KEY_COUNT_TRACK_LISTEN_ENABLED] = enabled
    // Seeds 10 seconds only when no threshold is stored, so an earlier user choice survives
    // re-enabling.
    if (enabled && this[SettingsDataStore.KEY_COUNT_TRACK_LISTEN_SECONDS] == null) {
        this[SettingsDataStore.KEY_COUNT_TRACK_LISTEN_SECONDS] = 10
    }
}
