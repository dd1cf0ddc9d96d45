/*
 * Declares the app's navigation graph and two helpers around it. AlraRioNavGraph fixes the start
 * route once, builds one route-content object per complex destination and registers every route.
 * Onboarding and login leave through navigateAfterAccountGate, which reads the radio-mode flag and
 * replaces the whole back stack. alraRioNavGraphRestart composes the graph again from stored
 * arguments.
 */
package com.alrario.app.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.alrario.app.AlraRioApp
import com.alrario.app.ui.screens.AccountScreen
import com.alrario.app.ui.screens.HomeScreen
import com.alrario.app.ui.screens.SettingsScreen
import kotlinx.coroutines.flow.first

/** Routes of the first-run flow, which a notification tap must not jump out of. */
private val firstRunRoutes = setOf(Routes.ONBOARDING, Routes.ACCOUNT_LOGIN, Routes.RADIO_MODE)

/**
 * The app's screens. Starts at home once access is granted and onboarding is done, else at
 * onboarding, whose gate leads on through login and radio mode. [openListening] brings home up.
 */
@Composable
fun AlraRioNavGraph(
    hasNotificationAccess: Boolean,
    onNotificationAccessChanged: () -> Unit,
    openListening: Boolean,
    onboardingCompleted: Boolean,
    modifier: Modifier = Modifier,
) {
    // Created once per composition of the graph and shared by every destination and route-content
    // object.
    val navController = rememberNavController()
    val app = LocalContext.current.applicationContext as AlraRioApp
    // Read once: a later change of either flag must not reset the back stack.
    val start = remember { if (hasNotificationAccess && onboardingCompleted) Routes.HOME else Routes.ONBOARDING }
    // Keyed only on navController, so the onNotificationAccessChanged captured here is the one
    // from the first composition.
    val onboarding = remember(navController) { OnboardingRouteContent(onNotificationAccessChanged, navController) }
    val login = remember(navController) { AccountLoginRouteContent(navController) }
    val history = remember(navController) { HistoryRouteContent(navController) }
    val faq = remember(navController) { FaqRouteContent(navController) }
    val radioMode = remember(navController) { RadioModeOnboardingDestination(navController) }
    // Runs again only when openListening changes; staying true does not navigate a second time.
    LaunchedEffect(openListening) {
        // While a first-run screen is showing, the request is dropped, not deferred. A null
        // current destination gives a null route, which is not in the set, so navigation goes
        // ahead.
        if (openListening && navController.currentDestination?.route !in firstRunRoutes) {
            navController.navigate(Routes.HOME) {
                // Pops everything above an existing home entry, and launchSingleTop stops a second
                // home being pushed on top of it.
                popUpTo(Routes.HOME)
                launchSingleTop = true
            }
        }
    }
    NavHost(navController, start, modifier) {
        composable(Routes.ONBOARDING) { onboarding(this, it) }
        composable(Routes.ACCOUNT_LOGIN) { login(this, it) }
        composable(Routes.RADIO_MODE) { radioMode(this, it) }
        // Home gets the app and the controller directly rather than through a route-content
        // object.
        composable(Routes.HOME) { HomeScreen(app, navController) }
        composable(Routes.HISTORY) { history(this, it) }
        composable(Routes.FAQ) { faq(this, it) }
        composable(Routes.SETTINGS) {
            // Back pops this screen; the second callback opens the billing variant of the account
            // screen.
            SettingsScreen(navController::popBackStack, { navController.navigate(Routes.ACCOUNT_BILLING) })
        }
        composable(Routes.ACCOUNT) { AccountScreen(navController::popBackStack, { navController.navigate(Routes.ACCOUNT_LOGIN) }) }
        composable(Routes.ACCOUNT_BILLING) {
            // Same screen as ACCOUNT but with billing set, so both variants share the same login
            // link.
            AccountScreen(navController::popBackStack, { navController.navigate(Routes.ACCOUNT_LOGIN) }, billing = true)
        }
    }
}

/** After the account gate: radio-mode onboarding until it is done, then home; the gate screens are dropped. */
internal suspend fun navigateAfterAccountGate(navController: NavHostController, app: AlraRioApp) {
    // first() suspends until the settings store yields its current value.
    val route = if (app.settingsDataStore.radioModeOnboardingCompleted.first()) Routes.HOME else Routes.RADIO_MODE
    navController.navigate(route) {
        // The inclusive pop of the graph id empties the back stack, so the new route becomes the
        // only entry and there is nothing behind it to go back to.
        popUpTo(navController.graph.id) { inclusive = true }
        launchSingleTop = true
    }
}

/** Recomposes [AlraRioNavGraph] with the same arguments in [composer]; bit 4 of [defaults] means the default modifier. */
fun alraRioNavGraphRestart(
    hasNotificationAccess: Boolean,
    onNotificationAccessChanged: () -> Unit,
    openListening: Boolean,
    onboardingCompleted: Boolean,
    modifier: Modifier,
    changed: Int,
    defaults: Int,
    composer: Composer,
    force: Int,
): Any? {
    // With defaults = 16 the default Modifier is used; with defaults = 0 the passed modifier is
    // kept.
    val graphModifier = if (defaults and 16 != 0) Modifier else modifier
    val content: @Composable () -> Unit = {
        AlraRioNavGraph(hasNotificationAccess, onNotificationAccessChanged, openListening, onboardingCompleted, graphModifier)
    }
    @Suppress("UNCHECKED_CAST")
    (content as (Composer, Int) -> Unit)(composer, changed or 1)
    return Unit
}
