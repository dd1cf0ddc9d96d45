/*
 * Saves the trimmed sync code and marks the account linked only when the code has a non-whitespace
 * character.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applySyncCode(code: String) {
    set(SettingsDataStore.KEY_SYNC_CODE, code.trim())
    set(SettingsDataStore.KEY_ACCOUNT_LINKED, code.isNotBlank())
}
