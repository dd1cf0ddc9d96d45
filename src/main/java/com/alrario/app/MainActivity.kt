/*
 * Hosts the whole Compose UI and owns two pieces of state that it feeds into the nav graph. The
 * first is whether notification access is granted, re-checked on create, on every resume and
 * whenever the UI reports a change. The second is a one-shot flag read from the
 * EXTRA_OPEN_LISTENING extra of the launching or newest intent. Navigation is drawn only once the
 * onboarding flag has loaded. On API 33 and up, the activity asks for the notification permission
 * at creation.
 */
package com.alrario.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import com.alrario.app.ui.navigation.AlraRioNavGraph
import com.alrario.app.ui.screens.hasNotificationAccess
import com.alrario.app.ui.theme.AlraRioTheme
import com.alrario.app.util.LocaleHelper

/** The launcher screen: the app's whole Compose UI under [AlraRioNavGraph]. */
class MainActivity : ComponentActivity() {
    /**
     * Compose state, so the setContent block recomposes whenever either value changes.
     */
    private val hasAccess = mutableStateOf(false)
    private val openListening = mutableStateOf(false)

    // The app's language applies where the activity's context is made; a saved change recreates it.
    override fun attachBaseContext(newBase: Context) = super.attachBaseContext(LocaleHelper.wrap(newBase))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = application as AlraRioApp
        hasAccess.value = hasNotificationAccess()
        openListening.value = intent.getBooleanExtra(EXTRA_OPEN_LISTENING, false)
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip the
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
        setContent {
            AlraRioTheme {
                // Starting from null means nothing is drawn until the stored flag arrives, so the
                // nav graph never starts from a guessed onboarding value.
                val onboardingDone by app.settingsDataStore.radioModeOnboardingCompleted.collectAsState(null)
                onboardingDone?.let { done ->
                    AlraRioNavGraph(
                        hasNotificationAccess = hasAccess.value,
                        onNotificationAccessChanged = { hasAccess.value = hasNotificationAccess() },
                        openListening = openListening.value,
                        onboardingCompleted = done,
                    )
                    // Taken once: the next notification tap sets it anew and brings home up again.
                    LaunchedEffect(openListening.value) { openListening.value = false }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Access can be granted in system settings while the app is in the background, so it is
        // re-read on every return.
        hasAccess.value = hasNotificationAccess()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls see this newest one, not the one
        // that created the activity.
        setIntent(intent)
        openListening.value = intent.getBooleanExtra(EXTRA_OPEN_LISTENING, false)
    }

    companion object {
        const val EXTRA_OPEN_LISTENING = "com.alrario.app.extra.OPEN_LISTENING"
    }
}
