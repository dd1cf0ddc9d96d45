/*
 * For each preferences snapshot, reads the id under KEY_GROQ_MODEL, resolves it with
 * GroqModel.fromId, and emits the result downstream.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.Preferences
import com.alrario.app.domain.GroqModel
import kotlinx.coroutines.flow.FlowCollector

class GroqModelCollector(private val collector: FlowCollector<GroqModel>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // The id passed here is null when the key is unset.
        val model = GroqModel.fromId(value[SettingsDataStore.KEY_GROQ_MODEL])
        collector.emit(model)
    }

}
