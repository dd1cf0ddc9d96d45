/*
 * Stores the trial-expired upsell flag exactly as given and leaves every other key unchanged.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyTrialExpiredUpsellShown(shown: Boolean) {
    set(SettingsDataStore.KEY_TRIAL_EXPIRED_UPSELL_SHOWN, shown)
}
