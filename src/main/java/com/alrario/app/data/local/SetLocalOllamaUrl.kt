/*
 * Stores the trimmed Ollama URL with all trailing slashes removed, using a default URL when the
 * result is blank.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.setLocalOllamaUrl(url: String) {
    this[SettingsDataStore.KEY_LOCAL_OLLAMA_URL] = url.trim().trimEnd('/').ifBlank {
        "http://127.0.0.1:11435"
    }
}
