/*
 * Sets the settings tour pending flag directly, leaving the completed flag unchanged.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal class SetSettingsTourPendingEdit(private val pending: Boolean) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p: MutablePreferences) {
        p[SettingsDataStore.KEY_SETTINGS_TOUR_PENDING] = pending
    }
}
