/*
 * Persists the selected LlmProvider as its id string under the provider key.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.MutablePreferences
import com.alrario.app.domain.LlmProvider

internal suspend fun MutablePreferences.setLlmProvider(provider: LlmProvider) {
    this[SettingsDataStore.KEY_LLM_PROVIDER] = provider.id
}
