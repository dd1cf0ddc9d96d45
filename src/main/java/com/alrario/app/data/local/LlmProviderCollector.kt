/*
 * Converts each preferences snapshot to an LlmProvider through LlmProvider.fromId on the
 * KEY_LLM_PROVIDER value, which is null when unset.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.Preferences
import com.alrario.app.domain.LlmProvider
import kotlinx.coroutines.flow.FlowCollector

class LlmProviderCollector(private val collector: FlowCollector<LlmProvider>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val provider = LlmProvider.fromId(value[SettingsDataStore.KEY_LLM_PROVIDER])
        collector.emit(provider)
    }

}
