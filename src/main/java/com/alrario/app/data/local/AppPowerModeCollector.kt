/*
 * Maps each preferences snapshot to one AppPowerMode and emits it downstream, even when the mode
 * is unchanged, so any deduplication must happen later.
 */
package com.alrario.app.data.local

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences
import com.alrario.app.domain.AppPowerMode

class AppPowerModeCollector(private val downstream: FlowCollector<AppPowerMode>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val modeId = value[SettingsDataStore.KEY_APP_POWER_MODE]
        // Missing or unknown mode falls back to the legacy "paused by user" flag
        val mode = modeId?.let { AppPowerMode.fromId(it) }
            ?: if (value[SettingsDataStore.KEY_MONITOR_PAUSED_BY_USER] == true) {
                AppPowerMode.OFF
            } else {
                AppPowerMode.ON
            }
        downstream.emit(mode)
    }
}
