/*
 * Stores the every-N count for same-track stories, clamped into a fixed range.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal class SetSameTrackStoryEveryNEdit(private val n: Int) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p: MutablePreferences) {
        // Out-of-range values are clamped rather than rejected: 0 becomes 1, 35 becomes 20.
        p[SettingsDataStore.KEY_SAME_TRACK_STORY_EVERY_N] = n.coerceIn(1, 20)
    }
}
