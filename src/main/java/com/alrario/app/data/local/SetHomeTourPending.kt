/*
 * Writes the home tour pending flag as given and leaves the completed flag alone.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.setHomeTourPending(pending: Boolean) {
    this[SettingsDataStore.KEY_HOME_TOUR_PENDING] = pending
}
