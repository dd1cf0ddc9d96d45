package com.alrario.app.data.local

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** 账号门是否已完成（未设置时回退读取 KEY_HOME_TOUR_COMPLETED） */
val SettingsDataStore.accountGateCompleted: Flow<Boolean>
    get() = this.dataStore.data.map { prefs ->
        prefs[SettingsDataStore.KEY_ACCOUNT_LOGIN_GATE_COMPLETED]
            ?: (prefs[SettingsDataStore.KEY_HOME_TOUR_COMPLETED] ?: false)
    }
