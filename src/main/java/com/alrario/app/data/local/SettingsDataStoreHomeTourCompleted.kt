package com.alrario.app.data.local

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** 首页指引是否已完成 */
val SettingsDataStore.homeTourCompleted: Flow<Boolean>
    get() = this.dataStore.data.map { prefs ->
        prefs[SettingsDataStore.KEY_HOME_TOUR_COMPLETED] ?: false
    }
