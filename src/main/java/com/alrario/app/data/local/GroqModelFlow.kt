/*
 * Adapts a preferences flow into a GroqModel flow, delegating each collection to a new
 * GroqModelCollector that converts every snapshot.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.Preferences
import com.alrario.app.domain.GroqModel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class GroqModelFlow(private val flow: Flow<Preferences>) : Flow<GroqModel> {
    override suspend fun collect(collector: FlowCollector<GroqModel>) {
        flow.collect(GroqModelCollector(collector))
    }

}
