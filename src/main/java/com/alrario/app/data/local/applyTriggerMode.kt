/*
 * Saves the trigger mode by its name property, whereas the other settings here store an id.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

import com.alrario.app.domain.TriggerMode

internal fun MutablePreferences.applyTriggerMode(mode: TriggerMode) {
    set(SettingsDataStore.KEY_TRIGGER_MODE, mode.name)
}
