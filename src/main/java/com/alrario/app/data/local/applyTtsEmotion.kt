/*
 * Saves the chosen TTS emotion under its settings key, storing the value's id property.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

import com.alrario.app.domain.TtsEmotion

internal fun MutablePreferences.applyTtsEmotion(emotion: TtsEmotion) {
    set(SettingsDataStore.KEY_TTS_EMOTION, emotion.id)
}
