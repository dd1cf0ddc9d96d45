/*
 * Maps each preferences snapshot to the stored account email for AccountEmailFlow. It keeps no
 * state, so a fresh instance per collection is enough.
 */
package com.alrario.app.data.local

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class AccountEmailCollector(private val collector: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing email becomes an empty string; surrounding whitespace is trimmed, so "  x "
        // emits "x".
        collector.emit((value[SettingsDataStore.KEY_ACCOUNT_EMAIL] ?: "").trim())
    }
}
