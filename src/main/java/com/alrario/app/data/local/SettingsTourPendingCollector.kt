/*
 * Turns each Preferences snapshot into the settings tour pending flag, treating an absent key as
 * false, and forwards it to the wrapped collector.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SettingsTourPendingCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val prefs = value
        collector.emit(prefs[SettingsDataStore.KEY_SETTINGS_TOUR_PENDING] ?: false)
    }
}
