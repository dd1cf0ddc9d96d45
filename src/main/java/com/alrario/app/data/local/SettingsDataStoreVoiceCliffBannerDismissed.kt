package com.alrario.app.data.local

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** 语音「悬崖」提示卡片是否已关闭（DataStore） */
val SettingsDataStore.voiceCliffBannerDismissed: Flow<Boolean>
    get() = this.dataStore.data.map { prefs ->
        prefs[SettingsDataStore.KEY_VOICE_CLIFF_BANNER_DISMISSED] ?: false
    }
