/*
 * Stores the listen threshold in seconds, clamped to 5..300, so 2 becomes 5 and 900 becomes 300.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyCountTrackAfterListenSeconds(seconds: Int) {
    this[SettingsDataStore.KEY_COUNT_TRACK_LISTEN_SECONDS] =
        seconds.coerceIn(5, 300)
}
