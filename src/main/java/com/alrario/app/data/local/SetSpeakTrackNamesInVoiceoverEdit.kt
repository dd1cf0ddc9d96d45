/*
 * Stores whether track names are spoken in voiceover by writing the given Boolean under its key.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal class SetSpeakTrackNamesInVoiceoverEdit(private val enabled: Boolean) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p: MutablePreferences) {
        p[SettingsDataStore.KEY_SPEAK_TRACK_NAMES_IN_VOICEOVER] = enabled
    }
}
