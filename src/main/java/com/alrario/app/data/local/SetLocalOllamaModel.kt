/*
 * Stores the trimmed local Ollama model name, falling back to a fixed default when the trimmed
 * name is blank.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.setLocalOllamaModel(model: String) {
    this[SettingsDataStore.KEY_LOCAL_OLLAMA_MODEL] = model.trim().ifBlank {
        "qwen3.6:35b-a3b-q4_K_M"
    }
}
