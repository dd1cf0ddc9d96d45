package com.alrario.app.ui.navigation

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * Holds every argument so invoke can pass them, unchanged and in order, to
 * alraRioNavGraphRestart together with the composer and force it receives.
 */
class NavGraphKtExternalSyntheticLambda2(
    private val firstFlag: Boolean,
    private val onNotificationAccessChanged: () -> Unit,
    private val secondFlag: Boolean,
    private val thirdFlag: Boolean,
    private val modifier: Modifier,
    private val changed: Int,
    private val defaults: Int,
) : (Composer, Int) -> Any? {
    override fun invoke(composer: Composer, force: Int): Any? {
        return alraRioNavGraphRestart(
            firstFlag,
            onNotificationAccessChanged,
            secondFlag,
            thirdFlag,
            modifier,
            changed,
            defaults,
            composer,
            force,
        )
    }
}
