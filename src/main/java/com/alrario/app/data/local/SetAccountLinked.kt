/*
 * Stores the account-linked flag; false is written, not removed.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

fun setAccountLinked(prefs: MutablePreferences, linked: Boolean) {
    prefs[SettingsDataStore.KEY_ACCOUNT_LINKED] = linked
}
