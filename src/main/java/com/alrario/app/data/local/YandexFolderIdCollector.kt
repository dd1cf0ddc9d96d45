/*
 * Emits the stored Yandex folder id for each preferences snapshot.
 */
package com.alrario.app.data.local

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class YandexFolderIdCollector(private val downstream: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An unset key is sent as an empty string, so downstream never receives null.
        downstream.emit(value[SettingsDataStore.KEY_YANDEX_FOLDER_ID] ?: "")
    }
}
