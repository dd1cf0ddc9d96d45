/*
 * Guides the user to grant notification-listener access for MediaNotificationListener and leaves
 * once access exists. The hasNotificationAccess extension asks NotificationManager whether that
 * listener component is granted. OnboardingScreen uses it in two places: a polling effect that
 * runs while the screen is in composition, and a manual check button. Either path calls
 * onAccessGranted. A help dialog offers this app's own system details page as another route.
 */
package com.alrario.app.ui.screens

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.alrario.app.R
import com.alrario.app.service.MediaNotificationListener
import com.alrario.app.ui.components.AlraRioBackground
import com.alrario.app.ui.components.BrandTitle
import com.alrario.app.ui.components.GlassCard
import com.alrario.app.ui.components.PrimaryStoryButton
import com.alrario.app.ui.components.SecondaryStoryButton
import com.alrario.app.ui.components.TextStoryButton
import com.alrario.app.ui.components.VinylDisc
import com.alrario.app.ui.theme.creamText
import com.alrario.app.ui.theme.errorCoral
import com.alrario.app.ui.theme.mutedLavender
import kotlinx.coroutines.delay

/** Whether the user has let the app's notification listener read the media notifications. */
fun Context.hasNotificationAccess(): Boolean =
    (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        .isNotificationListenerAccessGranted(ComponentName(this, MediaNotificationListener::class.java))

/**
 * Explains notification access and sends the user to the system screen that grants it. Calls
 * [onAccessGranted] once access is there, checked every second and on "check access".
 */
@Composable
fun OnboardingScreen(onAccessGranted: () -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Set only by the check button. True shows the not-granted line, and a later passing check
    // clears it.
    var notGranted by remember { mutableStateOf(false) }
    var showHelp by remember { mutableStateOf(false) }
    // Keyed on Unit, so the loop starts once when the screen enters composition and is cancelled
    // when it leaves. It checks immediately, then every 1000 ms, and calls onAccessGranted when a
    // check passes; if access already exists, that happens on the first pass.
    LaunchedEffect(Unit) {
        while (!context.hasNotificationAccess()) delay(1000)
        onAccessGranted()
    }
    // Dismissing by back or by an outside tap only hides the dialog.
    if (showHelp) {
        AlertDialog(
            onDismissRequest = { showHelp = false },
            confirmButton = {
                TextStoryButton(context.getString(R.string.onboarding_open_app_settings), {
                    // The dialog is closed before the activity starts, so it is not still open
                    // when the user returns.
                    showHelp = false
                    // A package URI naming this app opens the app's own details page in system
                    // settings.
                    context.startActivity(
                        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null)),
                    )
                })
            },
            title = { Text(context.getString(R.string.onboarding_access_help_title), color = creamText) },
            text = { Text(context.getString(R.string.onboarding_access_help_body), color = mutedLavender) },
        )
    }
    AlraRioBackground(modifier) {
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            BrandTitle()
            // The disc always spins here, whatever is playing.
            VinylDisc(size = 120.dp, rotate = true)
            Text(context.getString(R.string.onboarding_welcome_headline), style = MaterialTheme.typography.headlineSmall, color = creamText, textAlign = TextAlign.Center)
            Text(context.getString(R.string.onboarding_welcome_subtitle), color = mutedLavender, textAlign = TextAlign.Center)
            GlassCard(Modifier.fillMaxWidth(), elevated = true) {
                Text(context.getString(R.string.onboarding_title), style = MaterialTheme.typography.titleMedium, color = creamText)
                Text(context.getString(R.string.onboarding_description), color = mutedLavender)
                Text(context.getString(R.string.onboarding_steps), color = mutedLavender)
            }
            PrimaryStoryButton(context.getString(R.string.onboarding_open_settings), {
                // Opens the system list of notification listeners. Coming back is picked up by the
                // polling loop or the check button.
                context.startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
            }, Modifier.fillMaxWidth())
            SecondaryStoryButton(context.getString(R.string.onboarding_check_access), {
                // Checks once on tap. On success it calls onAccessGranted directly rather than
                // waiting up to a second for the loop.
                notGranted = !context.hasNotificationAccess()
                if (!notGranted) onAccessGranted()
            }, Modifier.fillMaxWidth())
            if (notGranted) Text(context.getString(R.string.onboarding_not_granted_yet), color = errorCoral)
            // The help link reuses the dialog's title string as its label.
            TextStoryButton(context.getString(R.string.onboarding_access_help_title), { showHelp = true })
        }
    }
}
