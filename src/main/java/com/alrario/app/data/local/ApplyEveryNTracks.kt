/*
 * Stores the every-N-tracks interval, raising zero or negative values to 1.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyEveryNTracks(n: Int) {
    this[SettingsDataStore.KEY_EVERY_N_TRACKS] = n.coerceAtLeast(1)
}
