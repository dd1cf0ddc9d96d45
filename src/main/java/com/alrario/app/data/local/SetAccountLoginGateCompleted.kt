/*
 * Records whether the account login gate has been completed, overwriting the earlier flag.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

fun setAccountLoginGateCompleted(prefs: MutablePreferences, completed: Boolean) {
    prefs[SettingsDataStore.KEY_ACCOUNT_LOGIN_GATE_COMPLETED] = completed
}
