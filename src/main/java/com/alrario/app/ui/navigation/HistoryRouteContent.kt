/*
 * Renders the History screen for a navigation destination and ties its back action to the
 * NavHostController passed in at construction.
 */
package com.alrario.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.alrario.app.ui.screens.HistoryScreen

/**
 * Composable content for the History destination.
 */
class HistoryRouteContent(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Back pops the top entry off the controller's stack, returning to the destination that
        // opened History.
        HistoryScreen(onBack = { navController.popBackStack() })
    }
}
