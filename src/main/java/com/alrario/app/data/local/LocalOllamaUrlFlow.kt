/*
 * Exposes the local server URL as a String flow over preferences: one emission per snapshot, each
 * already trimmed and never blank.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each collect re-collects the wrapped flow, emitting one URL per preferences emission.
 */
class LocalOllamaUrlFlow(private val flow: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(LocalOllamaUrlCollector(collector))
    }

}
