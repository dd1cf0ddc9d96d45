/*
 * Converts each preferences snapshot into the backend URL callers should use: the stored value or
 * a built-in default, always passed through BackendUrlRules.normalizeBackendUrl before emission.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.Preferences
import com.alrario.app.util.BackendUrlRules
import kotlinx.coroutines.flow.FlowCollector

class BackendUrlCollector(private val collector: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
                    var raw = value[SettingsDataStore.KEY_BACKEND_URL] ?: ""
            // Missing or whitespace-only values fall back to the default; both paths get
            // normalized.
            if (raw.isBlank()) raw = "https://www.backend.example"
            collector.emit(BackendUrlRules.normalizeBackendUrl(raw))
    }
}
