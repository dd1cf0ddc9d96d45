/*
 * Adapts a Preferences flow into an OpenRouterModel flow; each collect call starts a new upstream
 * collection wrapped in OpenRouterModelCollector.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.Preferences
import com.alrario.app.domain.OpenRouterModel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class OpenRouterModelFlow(private val upstream: Flow<Preferences>) : Flow<OpenRouterModel> {
    override suspend fun collect(collector: FlowCollector<OpenRouterModel>) {
        upstream.collect(OpenRouterModelCollector(collector))
    }
}
