/*
 * Exposes dismissed trial-banner ids as a Flow of integer sets, parsed from one comma-separated
 * string.
 */
package com.alrario.app.data.local

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** 已关闭试用提示的 id（逗号分隔存储） */
val SettingsDataStore.trialBannerDismissedIds: Flow<Set<Int>>
    get() = this.dataStore.data.map { prefs ->
        val s = prefs[SettingsDataStore.KEY_TRIAL_BANNER_DISMISSED]
        // Blank or non-numeric parts are dropped, so "3, x,,7" gives {3, 7}; a missing key gives
        // an empty set.
        s?.split(',')?.mapNotNull { it.trim().toIntOrNull() }?.toSet() ?: emptySet()
    }
