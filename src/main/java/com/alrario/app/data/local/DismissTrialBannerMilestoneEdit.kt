/*
 * Adds a milestone to the stored comma-separated set of dismissed trial-banner milestones.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

/** Records that the trial banner was dismissed for [milestoneDays]. */
internal fun dismissTrialBannerMilestoneEdit(
    prefs: MutablePreferences,
    milestoneDays: Int,
) {
    val existing = prefs[SettingsDataStore.KEY_TRIAL_BANNER_DISMISSED]
    // Unparsable entries are dropped and duplicates collapse, so "7, x,3" plus 7 is stored as
    // "3,7".
    val values = existing?.split(',')
        ?.mapNotNull { it.trim().toIntOrNull() }
        ?.toMutableSet()
        ?: mutableSetOf()
    values += milestoneDays
    prefs[SettingsDataStore.KEY_TRIAL_BANNER_DISMISSED] = values.sorted().joinToString(",")
}
