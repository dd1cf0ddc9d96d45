/*
 * For each Preferences snapshot, forwards the UserTtsBilling that UserTtsBilling.fromId resolves
 * from the stored id, passing null to fromId when the key is absent.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.Preferences
import com.alrario.app.domain.UserTtsBilling
import kotlinx.coroutines.flow.FlowCollector

class UserTtsBillingCollector(private val collector: FlowCollector<UserTtsBilling>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val prefs = value
        collector.emit(UserTtsBilling.fromId(prefs[SettingsDataStore.KEY_USER_TTS_BILLING]))
    }
}
