/*
 * Turns each preferences snapshot into the local model id to use. It never emits a blank id, so
 * downstream code needs no fallback of its own.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class LocalOllamaModelCollector(private val collector: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Missing or whitespace-only ids emit the default model id; others are emitted trimmed.
        val id = (value[SettingsDataStore.KEY_LOCAL_OLLAMA_MODEL] ?: "").trim()
        collector.emit(id.ifBlank { "qwen3.6:35b-a3b-q4_K_M" })
    }

}
