/*
 * Turns each preferences snapshot into an AppLanguage for collectors.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.Preferences
import com.alrario.app.domain.AppLanguage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AppLanguageFlow(private val flow: Flow<Preferences>) : Flow<AppLanguage> {
    override suspend fun collect(collector: FlowCollector<AppLanguage>) {
        // One emission per snapshot; the stored id, null when unset, goes to AppLanguage.fromId.
        flow.collect { prefs ->
            collector.emit(AppLanguage.fromId(prefs[SettingsDataStore.KEY_APP_LANGUAGE]))
        }
    }
}
