/*
 * Builds the app's Compose theme: a fixed dark color scheme from palette colors is passed to
 * MaterialTheme with the typography. On a real device, the window's status and navigation bars are
 * also repainted to match the background.
 */
package com.alrario.app.ui.theme

import android.app.Activity
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

// Dark-only scheme keyed to our palette.
private val AlraRioColorScheme = darkColorScheme(
    primary = accentViolet,
    onPrimary = deepVoid,
    primaryContainer = nightPlum,
    onPrimaryContainer = creamText,
    secondary = accentPink,
    onSecondary = deepVoid,
    tertiary = accentCyan,
    background = deepVoid,
    onBackground = creamText,
    surface = surfaceElevated,
    onSurface = creamText,
    surfaceVariant = surfaceGlass,
    onSurfaceVariant = mutedLavender,
    error = errorCoral,
    onError = deepVoid,
    outline = glassBorder,
    outlineVariant = mutedLavender.copy(alpha = 0.4f)
)

@Composable
fun AlraRioTheme(
    darkTheme: Boolean = true,
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) {
    val view = LocalView.current
    // Preview tooling has no real Activity window, so the bar styling is skipped there.
    if (!view.isInEditMode) {
        // Paint the system bars with the background color and keep light icons.
        SideEffect {
            // Requires the view's context to be an Activity; any other context makes this cast
            // throw.
            val window = (view.context as Activity).window
            window.statusBarColor = deepVoid.toArgb()
            window.navigationBarColor = deepVoid.toArgb()
            // False keeps the status bar icons light so they stay readable on the dark bars.
            WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = false
        }
    }

    // Content always gets the single dark scheme defined above.
    MaterialTheme(
        colorScheme = AlraRioColorScheme,
        typography = typography,
        content = content
    )
}
