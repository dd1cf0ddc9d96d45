package com.alrario.app.domain

/**
 * Armed only while power mode is ON, auto-intercept is enabled and manual mode
 * is off. The trigger mode is carried along in the key.
 */
class AutoArmCombiner {
    /**
     * Manual mode always wins: with manual on, the key is disarmed whatever the power mode or auto
     * flag.
     */
    suspend operator fun invoke(
        mode: AppPowerMode,
        auto: Boolean,
        manual: Boolean,
        trigger: TriggerMode,
    ) = AutoArmKey(
        armed = mode == AppPowerMode.ON && auto && !manual,
        trigger = trigger,
    )
}
