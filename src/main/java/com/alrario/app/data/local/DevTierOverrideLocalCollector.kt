/*
 * Reads the local dev-tier override from each preferences snapshot and emits it exactly as stored,
 * with no trimming or validation.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class DevTierOverrideLocalCollector(private val collector: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // No local dev-tier override reads as an empty string.
        collector.emit(value[SettingsDataStore.KEY_DEV_TIER_OVERRIDE_LOCAL] ?: "")
    }
}
