package com.alrario.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

import com.alrario.app.domain.StoryNarrator

/**
 * Each call, even with the same narrator, moves the suppression deadline forward again.
 */
internal fun MutablePreferences.applyStoryNarrator(narrator: StoryNarrator) {
    set(SettingsDataStore.KEY_STORY_NARRATOR, narrator.id)
    // Suppress automatic stories for 15 seconds after the narrator changes.
    set(
        SettingsDataStore.KEY_SUPPRESS_AUTO_STORY_UNTIL,
        System.currentTimeMillis() + 15_000L,
    )
}
