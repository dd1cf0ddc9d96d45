/*
 * Saves the folder id with leading and trailing whitespace trimmed, so stray spaces are never
 * stored.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

fun applyYandexFolderId(prefs: MutablePreferences, folderId: String) {
    prefs[SettingsDataStore.KEY_YANDEX_FOLDER_ID] = folderId.trim()
}
