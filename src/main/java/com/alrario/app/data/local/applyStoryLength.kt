/*
 * Saves the chosen story length under its settings key, storing the value's id property.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

import com.alrario.app.domain.StoryLength

internal fun MutablePreferences.applyStoryLength(length: StoryLength) {
    set(SettingsDataStore.KEY_STORY_LENGTH, length.id)
}
