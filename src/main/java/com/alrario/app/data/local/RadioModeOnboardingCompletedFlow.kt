/*
 * Derives from each preferences snapshot whether onboarding counts as done, letting the home-tour
 * flag stand in when the radio-mode flag was never written. For example, a home-tour true with no
 * radio-mode key gives true, while an explicit radio-mode false gives false.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class RadioModeOnboardingCompletedFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // The radio-mode flag wins when set; otherwise the home tour flag counts, and false if
        // neither exists.
        upstream.collect { prefs ->
            val completed = prefs[SettingsDataStore.KEY_RADIO_MODE_ONBOARDING_COMPLETED]
                ?: (prefs[SettingsDataStore.KEY_HOME_TOUR_COMPLETED] ?: false)
            collector.emit(completed)
        }
    }
}
