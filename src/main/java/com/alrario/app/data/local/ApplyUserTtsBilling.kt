/*
 * Records the billing choice by writing its id into the mutable preferences under the billing key.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

import com.alrario.app.domain.UserTtsBilling

fun applyUserTtsBilling(prefs: MutablePreferences, billing: UserTtsBilling) {
    prefs[SettingsDataStore.KEY_USER_TTS_BILLING] = billing.id
}
