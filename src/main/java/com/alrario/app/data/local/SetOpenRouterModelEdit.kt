/*
 * Persists the selected OpenRouter model by storing its id rather than the model object itself.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.MutablePreferences
import com.alrario.app.domain.OpenRouterModel

internal class SetOpenRouterModelEdit(private val model: OpenRouterModel) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p: MutablePreferences) {
        p[SettingsDataStore.KEY_OPENROUTER_MODEL] = model.id
    }
}
