/*
 * Saves the chosen Gemini model by its id under the Gemini model key.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.MutablePreferences
import com.alrario.app.domain.GeminiModel

internal fun MutablePreferences.applyGeminiModel(model: GeminiModel) {
    this[SettingsDataStore.KEY_GEMINI_MODEL] = model.id
}
