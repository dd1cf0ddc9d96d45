/*
 * Exposes the folder id as a String flow by routing each upstream collection through a new
 * YandexFolderIdCollector.
 */
package com.alrario.app.data.local

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class YandexFolderIdFlow(private val upstream: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(YandexFolderIdCollector(collector))
    }
}
