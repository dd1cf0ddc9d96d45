/*
 * Reduces each power mode to a Boolean that is true only for OFF; every other mode gives false.
 */
package com.alrario.app.data.local

import kotlinx.coroutines.flow.FlowCollector
import com.alrario.app.domain.AppPowerMode

class PowerOffCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<AppPowerMode> {
    override suspend fun emit(value: AppPowerMode) {
        downstream.emit(value == AppPowerMode.OFF)
    }
}
