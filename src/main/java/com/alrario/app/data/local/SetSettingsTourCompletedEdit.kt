/*
 * Sets the settings tour completed flag, and completing it also clears the pending flag in the
 * same edit.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal class SetSettingsTourCompletedEdit(private val completed: Boolean) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p: MutablePreferences) {
        p[SettingsDataStore.KEY_SETTINGS_TOUR_COMPLETED] = completed
        // Writing false leaves pending unchanged.
        if (completed) {
            p[SettingsDataStore.KEY_SETTINGS_TOUR_PENDING] = false
        }
    }
}
