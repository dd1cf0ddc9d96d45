/*
 * Removes the account identity, plan, Telegram, trial and premium expiry keys and the sync code
 * from a preferences edit. Other settings keys are left unchanged.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

/** Clears all account / session-related preferences. */
internal fun clearAccountSessionEdit(prefs: MutablePreferences) {
    prefs.remove(SettingsDataStore.KEY_ACCOUNT_LINKED)
    prefs.remove(SettingsDataStore.KEY_ACCOUNT_EMAIL)
    prefs.remove(SettingsDataStore.KEY_ACCOUNT_ID)
    prefs.remove(SettingsDataStore.KEY_ACCOUNT_PLAN)
    prefs.remove(SettingsDataStore.KEY_ACCOUNT_TELEGRAM_USERNAME)
    prefs.remove(SettingsDataStore.KEY_ACCOUNT_TELEGRAM_ID)
    prefs.remove(SettingsDataStore.KEY_ACCOUNT_DISPLAY_NAME)
    prefs.remove(SettingsDataStore.KEY_ACCOUNT_TRIAL_UNTIL)
    prefs.remove(SettingsDataStore.KEY_ACCOUNT_PREMIUM_UNTIL)
    prefs.remove(SettingsDataStore.KEY_SYNC_CODE)
}
