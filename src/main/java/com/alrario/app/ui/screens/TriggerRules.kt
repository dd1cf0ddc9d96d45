/*
 * Holds the fallback trigger counts the settings save uses, and lifts any every-N value below 1,
 * such as 0 or -4, to 1.
 */
package com.alrario.app.ui.screens

/** Defaults and bounds the settings save applies to typed trigger numbers. */
internal object TriggerRules {
    const val DEFAULT_N = 5
    const val DEFAULT_SAME_TRACK_EVERY_N = 0

    /** Every-N below 1 becomes 1. */
    fun clampEveryN(n: Int): Int = n.coerceAtLeast(1)
}
