/*
 * Turns each Preferences snapshot into an OpenRouterModel through fromId and passes it downstream,
 * so every upstream snapshot yields exactly one model.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.Preferences
import com.alrario.app.domain.OpenRouterModel
import kotlinx.coroutines.flow.FlowCollector

class OpenRouterModelCollector(private val collector: FlowCollector<OpenRouterModel>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // If the key has never been written, the lookup gives null and fromId receives that null
        // id.
        val model = OpenRouterModel.fromId(value[SettingsDataStore.KEY_OPENROUTER_MODEL])
        collector.emit(model)
    }
}
