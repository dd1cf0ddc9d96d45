/*
 * Saves the chosen server TTS provider by writing its id, not the provider itself, into
 * preferences.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.MutablePreferences
import com.alrario.app.domain.ServerTtsProvider

internal class SetServerTtsProviderEdit(private val provider: ServerTtsProvider) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p: MutablePreferences) {
        p[SettingsDataStore.KEY_SERVER_TTS_PROVIDER] = provider.id
    }
}
