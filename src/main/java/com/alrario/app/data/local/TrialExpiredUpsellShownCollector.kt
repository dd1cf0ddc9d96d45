/*
 * Emits the trial-expired upsell-shown flag for each preferences snapshot, defaulting to false
 * while the key is absent from the store.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class TrialExpiredUpsellShownCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[SettingsDataStore.KEY_TRIAL_EXPIRED_UPSELL_SHOWN] ?: false)
    }
}
