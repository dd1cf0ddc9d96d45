/*
 * Merges a CachedAccountProfile into a DataStore preferences edit one field at a time, so a
 * partial profile never erases values that an earlier save stored.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

// Only non-blank strings and positive timestamps are written; other fields keep their stored values.
fun saveAccountProfile(prefs: MutablePreferences, profile: CachedAccountProfile) {
    profile.email?.trim()?.takeIf { it.isNotBlank() }?.let {
        prefs[SettingsDataStore.KEY_ACCOUNT_EMAIL] = it
    }
    profile.telegramUsername?.trim()?.takeIf { it.isNotBlank() }?.let {
        prefs[SettingsDataStore.KEY_ACCOUNT_TELEGRAM_USERNAME] = it
    }
    // The Telegram ID follows the same rule as the timestamps, so zero or negative IDs are
    // skipped.
    profile.telegramId?.takeIf { it > 0L }?.let {
        prefs[SettingsDataStore.KEY_ACCOUNT_TELEGRAM_ID] = it
    }
    profile.accountId?.trim()?.takeIf { it.isNotBlank() }?.let {
        prefs[SettingsDataStore.KEY_ACCOUNT_ID] = it
    }
    profile.displayName?.trim()?.takeIf { it.isNotBlank() }?.let {
        prefs[SettingsDataStore.KEY_ACCOUNT_DISPLAY_NAME] = it
    }
    profile.plan?.trim()?.takeIf { it.isNotBlank() }?.let {
        prefs[SettingsDataStore.KEY_ACCOUNT_PLAN] = it
    }
    profile.trialUntil?.takeIf { it > 0L }?.let {
        prefs[SettingsDataStore.KEY_ACCOUNT_TRIAL_UNTIL] = it
    }
    profile.premiumUntil?.takeIf { it > 0L }?.let {
        prefs[SettingsDataStore.KEY_ACCOUNT_PREMIUM_UNTIL] = it
    }
    // A logged-out profile leaves the linked flag as it is; only setAccountLinked can set it back
    // to false.
    if (profile.isLoggedIn) {
        prefs[SettingsDataStore.KEY_ACCOUNT_LINKED] = true
    }
}
