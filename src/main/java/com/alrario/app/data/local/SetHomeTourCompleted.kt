/*
 * Records whether the home tour is completed; marking it completed also sets the pending flag to
 * false.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.setHomeTourCompleted(completed: Boolean) {
    this[SettingsDataStore.KEY_HOME_TOUR_COMPLETED] = completed
    if (completed) this[SettingsDataStore.KEY_HOME_TOUR_PENDING] = false
}
