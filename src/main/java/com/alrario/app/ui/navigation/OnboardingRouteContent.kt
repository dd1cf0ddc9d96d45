/*
 * Builds the onboarding destination, whose screen gets a single callback. The callback reports the
 * access change to the graph owner. It then reads the account-gate flag in a coroutine tied to
 * this destination. If the flag is unset, onboarding is replaced by the login screen; otherwise
 * navigateAfterAccountGate picks radio mode or home.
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
import com.alrario.app.data.local.accountGateCompleted
import com.alrario.app.ui.screens.OnboardingScreen
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first

/** Composable content for the onboarding destination. */
internal class OnboardingRouteContent(
    private val onNotificationAccessChanged: () -> Unit,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        val context = LocalContext.current
        // The cast throws ClassCastException if the application object is not a AlraRioApp.
        val app = context.applicationContext as AlraRioApp
        // This scope is cancelled when the destination leaves composition, and any gate check
        // still running is cancelled with it.
        val gateScope = rememberCoroutineScope()
        // The callback is remembered with all four captured values as keys, so a new lambda is
        // made only when one of them changes.
        OnboardingScreen(
            remember(onNotificationAccessChanged, gateScope, app, navController) {
                {
                    // Runs synchronously before the coroutine starts, so it is called even if the
                    // gate check never finishes.
                    onNotificationAccessChanged()
                    // The gate flag is read with first(), so navigation waits for the stored
                    // value.
                    gateScope.launch {
                        // 尚未完成账号登录门槛时先进入登录页，并移除引导页
                        if (!app.settingsDataStore.accountGateCompleted.first()) {
                            // Only this branch stops at login; from there, the login screen's own
                            // callbacks move on.
                            navController.navigate("account_login") {
                                // Inclusive pop removes onboarding, so Back from login cannot
                                // return to it.
                                popUpTo("onboarding") { inclusive = true }
                            }
                        } else {
                            // The gate is already passed, so login is skipped and the whole back
                            // stack is replaced by radio mode or home.
                            navigateAfterAccountGate(navController, app)
                        }
                    }
                }
            },
        )
    }
}
