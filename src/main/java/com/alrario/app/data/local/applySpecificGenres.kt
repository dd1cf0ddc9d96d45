/*
 * Saves the genre set with each entry trimmed and blanks dropped, so " Jazz" and "Jazz" become one
 * entry.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applySpecificGenres(genres: Set<String>) {
    set(
        SettingsDataStore.KEY_SPECIFIC_GENRES,
        genres.map { it.trim() }.filter { it.isNotEmpty() }.toSet(),
    )
}
