/*
 * Shows the radio-mode onboarding screen as a navigation destination and connects its three
 * callbacks to settings writes and navigation. Finishing saves onboarding as done, marks the home
 * tour pending when it has not run yet, and then goes to home. The other two callbacks only hand
 * the app to WelcomeTrialGate to switch mode and do not navigate.
 */
package com.alrario.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.alrario.app.AlraRioApp
import com.alrario.app.data.local.homeTourCompleted
import com.alrario.app.domain.WelcomeTrialGate
import com.alrario.app.ui.screens.RadioModeOnboardingScreen
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class RadioModeOnboardingDestination(
    private val navController: NavHostController
) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // The cast throws unless the application class is AlraRioApp.
        val app = LocalContext.current.applicationContext as AlraRioApp
        // Jobs launched here are cancelled if this destination leaves composition.
        val coroutineScope = rememberCoroutineScope()
        RadioModeOnboardingScreen(
            onFinished = {
                coroutineScope.launch {
                    app.settingsDataStore.setRadioModeOnboardingCompleted(true)
                    // Queue the home tour only if it has not been completed yet.
                    val alreadyToured = app.settingsDataStore.homeTourCompleted.first()
                    if (!alreadyToured) {
                        app.settingsDataStore.setHomeTourPending(true)
                    }
                    // The inclusive pop also removes radio_mode, so pressing back from home skips
                    // onboarding, and launchSingleTop keeps a second home from stacking on top.
                    navController.navigate("home") {
                        popUpTo("radio_mode") { inclusive = true }
                        launchSingleTop = true
                    }
                }
            },
            onEnableRadio = { coroutineScope.launch { WelcomeTrialGate.enableRadioStationMode(app) } },
            onScrobbleOnly = { coroutineScope.launch { WelcomeTrialGate.enableScrobbleOnlyMode(app) } }
        )
    }
}
