/*
 * Saves the chosen GroqModel by writing its id string under the Groq model key.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.MutablePreferences
import com.alrario.app.domain.GroqModel

internal suspend fun MutablePreferences.setGroqModel(model: GroqModel) {
    this[SettingsDataStore.KEY_GROQ_MODEL] = model.id
}
