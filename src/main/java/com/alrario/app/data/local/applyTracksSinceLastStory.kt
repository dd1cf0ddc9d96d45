/*
 * Saves the track count since the last story, clamping negatives so that -3 is stored as 0.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyTracksSinceLastStory(count: Int) {
    set(SettingsDataStore.KEY_TRACKS_SINCE_LAST_STORY, count.coerceAtLeast(0))
}
