/*
 * Writes the dismissed flag as a boolean under the banner key of the given mutable preferences.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

fun applyVoiceCliffBannerDismissed(prefs: MutablePreferences, dismissed: Boolean) {
    prefs[SettingsDataStore.KEY_VOICE_CLIFF_BANNER_DISMISSED] = dismissed
}
