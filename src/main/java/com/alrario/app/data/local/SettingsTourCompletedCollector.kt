/*
 * Emits whether the settings tour is marked completed, reading false when the key was never
 * written, once per preferences snapshot received.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class SettingsTourCompletedCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[SettingsDataStore.KEY_SETTINGS_TOUR_COMPLETED] ?: false)
    }
}
