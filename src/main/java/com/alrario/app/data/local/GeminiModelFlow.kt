/*
 * Presents a preferences flow as a flow of GeminiModel; the source is collected only when this
 * flow is, through a new GeminiModelCollector each time.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.Preferences
import com.alrario.app.domain.GeminiModel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class GeminiModelFlow(private val flow: Flow<Preferences>) : Flow<GeminiModel> {
    override suspend fun collect(collector: FlowCollector<GeminiModel>) {
        flow.collect(GeminiModelCollector(collector))
    }

}
