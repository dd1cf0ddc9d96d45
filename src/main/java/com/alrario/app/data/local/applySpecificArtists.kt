/*
 * Saves the artist set with each entry trimmed and blanks dropped, so " A " and "A" are stored as
 * one entry.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applySpecificArtists(artists: Set<String>) {
    set(
        SettingsDataStore.KEY_SPECIFIC_ARTISTS,
        artists.map { it.trim() }.filter { it.isNotEmpty() }.toSet(),
    )
}
