/*
 * Presents a preferences flow as an LlmProvider flow; the source is collected only when this flow
 * is, each time through a new LlmProviderCollector.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.Preferences
import com.alrario.app.domain.LlmProvider
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LlmProviderFlow(private val flow: Flow<Preferences>) : Flow<LlmProvider> {
    override suspend fun collect(collector: FlowCollector<LlmProvider>) {
        flow.collect(LlmProviderCollector(collector))
    }

}
