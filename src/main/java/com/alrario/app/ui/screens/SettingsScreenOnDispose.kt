package com.alrario.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.alrario.app.AlraRioApp
import kotlinx.coroutines.launch

// Syncs settings with the server when the settings screen leaves composition; failures are ignored.
internal class SettingsScreenOnDispose(
    private val app: AlraRioApp,
) : DisposableEffectResult {
    override fun dispose() {
        // Launched on appScope rather than a composition scope, so the sync can keep running after
        // the screen is gone.
        app.appScope.launch {
            runCatching { app.syncSettingsWithServer() }
        }
    }
}
