/*
 * Writes the fact notifications on/off flag straight into the mutable preferences.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyFactNotificationsEnabled(enabled: Boolean) {
    this[SettingsDataStore.KEY_FACT_NOTIFICATIONS_ENABLED] = enabled
}
