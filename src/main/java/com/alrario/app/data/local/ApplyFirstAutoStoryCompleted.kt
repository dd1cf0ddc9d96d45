/*
 * Records as a boolean preference whether the first automatic story has completed.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyFirstAutoStoryCompleted(completed: Boolean) {
    this[SettingsDataStore.KEY_FIRST_AUTO_STORY_COMPLETED] = completed
}
