/*
 * Sets or clears the local dev tier override, depending on whether the input names a known tier.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyDevTierOverrideLocal(tier: String?) {
    // Trimming and lowercasing ignore stray spaces and capitals; null or unrecognized input
    // removes the key instead of storing it.
    val normalized = tier?.trim()?.lowercase()
    if (normalized != null && normalized in SettingsDataStore.DEV_TIER_VALUES) {
        this[SettingsDataStore.KEY_DEV_TIER_OVERRIDE_LOCAL] = normalized
    } else {
        remove(SettingsDataStore.KEY_DEV_TIER_OVERRIDE_LOCAL)
    }
}
