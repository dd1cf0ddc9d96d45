/*
 * Starts the settings tour, but first sends the user to radio-mode onboarding if it is unfinished,
 * leaving the tour flag unset.
 */
package com.alrario.app.ui.navigation

import androidx.navigation.NavHostController
import com.alrario.app.AlraRioApp
import kotlinx.coroutines.flow.first

class SettingsTourEntryAction(
    private val app: AlraRioApp,
    private val navController: NavHostController
) {
    suspend fun run() {
        val onboardingDone = app.settingsDataStore.radioModeOnboardingCompleted.first()
        if (!onboardingDone) {
            navController.navigate("radio_mode") { launchSingleTop = true }
            return
        }
        // The flag is stored before navigating, so it is already set when settings opens.
        app.settingsDataStore.setSettingsTourPending(true)
        navController.navigate("settings")
    }
}
