/*
 * Builds the login destination's screen and its two outcomes. Logging in and skipping each launch
 * a coroutine that first records the result through WelcomeTrialGate. It then leaves through
 * navigateAfterAccountGate, which replaces the whole back stack.
 */
package com.alrario.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.alrario.app.AlraRioApp
import com.alrario.app.domain.WelcomeTrialGate
import com.alrario.app.ui.screens.AccountLoginScreen
import kotlinx.coroutines.launch

/** Composable content for the account-login destination. */
internal class AccountLoginRouteContent(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        val context = LocalContext.current
        val app = context.applicationContext as AlraRioApp
        // Tied to this destination, so leaving it cancels a gate call still in flight and the
        // navigation waiting behind it.
        val gateScope = rememberCoroutineScope()
        // The first callback handles login and the second handles skip; remember keeps each lambda
        // the same object across recompositions until a key changes.
        AccountLoginScreen(
            remember(gateScope, app, navController) {
                {
                    gateScope.launch {
                        // Navigation runs only after this suspend call returns, inside the same
                        // coroutine.
                        WelcomeTrialGate.completeAfterLogin(app)
                        navigateAfterAccountGate(navController, app)
                    }
                    // Returns Unit instead of the Job produced by launch.
                    Unit
                }
            },
            remember(gateScope, app, navController) {
                {
                    gateScope.launch {
                        // Same order as login: the skip is recorded before navigating.
                        WelcomeTrialGate.completeAfterSkip(app)
                        navigateAfterAccountGate(navController, app)
                    }
                    Unit
                }
            },
        )
    }
}
