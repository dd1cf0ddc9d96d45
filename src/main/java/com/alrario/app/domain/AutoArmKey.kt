/*
 * Pairs the armed decision with its trigger mode, compared as a whole.
 */
package com.alrario.app.domain

data class AutoArmKey(val armed: Boolean, val trigger: TriggerMode)
