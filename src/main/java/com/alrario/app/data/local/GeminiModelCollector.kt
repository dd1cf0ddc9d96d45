/*
 * Reads the model id stored under KEY_GEMINI_MODEL from each preferences snapshot, resolves it
 * with GeminiModel.fromId, and emits one model per snapshot downstream.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.Preferences
import com.alrario.app.domain.GeminiModel
import kotlinx.coroutines.flow.FlowCollector

class GeminiModelCollector(private val collector: FlowCollector<GeminiModel>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // The lookup returns null when the key has never been written.
        val model = GeminiModel.fromId(value[SettingsDataStore.KEY_GEMINI_MODEL])
        collector.emit(model)
    }

}
