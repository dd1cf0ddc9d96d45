/*
 * Exposes the custom model id as a String flow over a preferences flow, using a new
 * OpenRouterCustomModelCollector each time it is collected.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits on every Preferences change, so collectors may see the same string repeatedly.
 */
class OpenRouterCustomModelFlow(private val upstream: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(OpenRouterCustomModelCollector(collector))
    }
}
