/*
 * Saves the chosen TTS gender under its settings key, storing the value's id property.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

import com.alrario.app.domain.TtsGender

internal fun MutablePreferences.applyTtsGender(gender: TtsGender) {
    set(SettingsDataStore.KEY_TTS_GENDER, gender.id)
}
