/*
 * Writes the given session id, as a Long, under the offline pack session key when the edit runs.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal class SetOfflinePackSessionIdEdit(private val sessionId: Long) :
    suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p: MutablePreferences) {
        p[SettingsDataStore.KEY_OFFLINE_PACK_SESSION_ID] = sessionId
    }
}
