/*
 * Saves a custom OpenRouter model id into preferences after trimming it.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal class SetOpenRouterCustomModelIdEdit(private val modelId: String) :
    suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p: MutablePreferences) {
        // Surrounding whitespace is dropped, so "  abc " is stored as "abc".
        p[SettingsDataStore.KEY_OPENROUTER_CUSTOM_MODEL] = modelId.trim()
    }
}
