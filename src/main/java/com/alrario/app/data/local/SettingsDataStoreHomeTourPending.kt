package com.alrario.app.data.local

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** 首页导览是否待拉起 */
val SettingsDataStore.homeTourPending: Flow<Boolean>
    get() = this.dataStore.data.map { prefs ->
        prefs[SettingsDataStore.KEY_HOME_TOUR_PENDING] ?: false
    }
