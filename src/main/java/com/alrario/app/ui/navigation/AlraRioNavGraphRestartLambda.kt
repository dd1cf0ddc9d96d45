/*
 * Stores one set of AlraRioNavGraph arguments, including the changed and defaults bit fields, as a
 * function of a composer and an int. The graph can then be composed again later with exactly these
 * values through alraRioNavGraphRestart.
 */
package com.alrario.app.ui.navigation

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * Holds every argument so invoke can pass them, unchanged and in order, to
 * alraRioNavGraphRestart together with the composer and force it receives.
 */
class AlraRioNavGraphRestartLambda(
    private val hasNotificationAccess: Boolean,
    private val onNotificationAccessChanged: () -> Unit,
    private val openListening: Boolean,
    private val onboardingCompleted: Boolean,
    private val modifier: Modifier,
    private val changed: Int,
    private val defaults: Int,
) : (Composer, Int) -> Any? {
    /**
     * Always returns Unit, since that is all alraRioNavGraphRestart returns.
     */
    override fun invoke(composer: Composer, force: Int): Any? {
        return alraRioNavGraphRestart(
            hasNotificationAccess,
            onNotificationAccessChanged,
            openListening,
            onboardingCompleted,
            modifier,
            changed,
            defaults,
            composer,
            force,
        )
    }
}
