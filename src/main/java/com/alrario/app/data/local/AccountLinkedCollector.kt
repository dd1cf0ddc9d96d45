/*
 * Turns each preferences snapshot into the account-linked flag, forwarding one Boolean for every
 * snapshot that arrives.
 */
package com.alrario.app.data.local

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class AccountLinkedCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An absent account-linked key reads as false, so an empty store emits false.
        collector.emit(value[SettingsDataStore.KEY_ACCOUNT_LINKED] ?: false)
    }
}
