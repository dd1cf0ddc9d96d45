/*
 * A suspend edit that DataStore can apply, writing the given offline pack phase string into
 * preferences.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal class SetOfflinePackPhaseEdit(private val phase: String) :
    suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p: MutablePreferences) {
        p[SettingsDataStore.KEY_OFFLINE_PACK_PHASE] = phase
    }
}
