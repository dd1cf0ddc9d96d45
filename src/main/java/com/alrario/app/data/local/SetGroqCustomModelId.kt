/*
 * Stores the given custom Groq model id in preferences, trimmed of surrounding whitespace.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.setGroqCustomModelId(modelId: String) {
    this[SettingsDataStore.KEY_GROQ_CUSTOM_MODEL] = modelId.trim()
}
