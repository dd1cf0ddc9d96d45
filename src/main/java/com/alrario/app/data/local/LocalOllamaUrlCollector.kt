/*
 * Maps each preferences snapshot to the local server URL, trimmed and defaulted when blank. Unlike
 * the backend URL, it gets no further normalization.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class LocalOllamaUrlCollector(private val collector: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing or whitespace-only value emits the default; "  u  " emits "u".
        val raw = (value[SettingsDataStore.KEY_LOCAL_OLLAMA_URL] ?: "").trim()
        collector.emit(raw.ifBlank { "http://127.0.0.1:11435" })
    }

}
