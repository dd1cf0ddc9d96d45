/*
 * Records the radio mode onboarding flag by writing the given Boolean; false is written, not
 * removed.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal class SetRadioModeOnboardingCompletedEdit(private val completed: Boolean) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p: MutablePreferences) {
        p[SettingsDataStore.KEY_RADIO_MODE_ONBOARDING_COMPLETED] = completed
    }
}
