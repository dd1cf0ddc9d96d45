/*
 * Shows a consent screen whose content depends on one local flag, showDeferExplanation. The title,
 * the card body and the button set all read that flag, so flipping it changes the whole screen in
 * one recomposition. The first view offers two buttons. Enable calls onEnableRadio and then
 * onFinished. Later only flips the flag and reports nothing to the caller. The second view's
 * single button calls onScrobbleOnly and then onFinished. The caller therefore hears exactly one
 * choice callback, always followed by onFinished.
 */
package com.alrario.app.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.alrario.app.R
import com.alrario.app.ui.components.BrandTitle
import com.alrario.app.ui.components.GlassCard
import com.alrario.app.ui.components.AlraRioBackground
import com.alrario.app.ui.components.PrimaryStoryButton
import com.alrario.app.ui.components.TextStoryButton
import com.alrario.app.ui.theme.creamText as CreamText
import com.alrario.app.ui.theme.mutedLavender as MutedLavender

/**
 * Two-step explicit consent onboarding for Radio Mode.
 *
 * Step 1: Explain what Radio Mode does and offer "Enable Radio Mode" or "Not now".
 * Step 2: If deferred, show the deferral explanation and continue with scrobbling only.
 *
 * The user choice is reported via [onEnableRadio] / [onScrobbleOnly] callbacks.
 * Radio Mode is NOT enabled without an explicit user tap.
 */
@Composable
fun RadioModeOnboardingScreen(
    onFinished: () -> Unit,
    onEnableRadio: () -> Unit,
    onScrobbleOnly: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The Context resolves every string through getString on each recomposition, so text follows
    // the current configuration's resources.
    val context = LocalContext.current
    // False shows the first view and true the second. Only onLater writes it, and nothing sets it
    // back to false, so the second view has no way back to the first. The value is kept with
    // remember, so it lasts only while this screen stays in composition.
    var showDeferExplanation by remember { mutableStateOf(false) }

    AlraRioBackground(modifier = modifier) {
        // The status and navigation bar insets keep content clear of system bars, and centering
        // places short content mid-screen.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = 24.dp),
            contentAlignment = Alignment.Center
        ) {
            // Vertical scrolling lets long body text on small screens be reached instead of being
            // clipped by the centered Box.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                BrandTitle()
                Spacer(Modifier.height(16.dp))
                // The title and the card body below use the same flag, so both switch to the
                // deferral wording together.
                Text(
                    text = if (showDeferExplanation) {
                        context.getString(R.string.radio_onboarding_defer_title)
                    } else {
                        context.getString(R.string.radio_onboarding_title)
                    },
                    color = CreamText,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium,
                    textAlign = TextAlign.Center
                )
                Spacer(Modifier.height(12.dp))
                GlassCard(
                    modifier = Modifier.fillMaxWidth(),
                    elevated = true
                ) {
                    Text(
                        text = if (showDeferExplanation) {
                            context.getString(R.string.radio_onboarding_defer_body)
                        } else {
                            context.getString(R.string.radio_onboarding_body)
                        },
                        color = MutedLavender,
                        style = MaterialTheme.typography.bodyMedium,
                        textAlign = TextAlign.Start
                    )
                }
                // This larger gap separates the explanation card from the action buttons.
                Spacer(Modifier.height(28.dp))

                if (showDeferExplanation) {
                    // Keying remember on both callbacks rebuilds the lambda only when the caller
                    // passes new ones. onScrobbleOnly runs before onFinished, so the choice is
                    // recorded before the flow is left.
                    val onContinue = remember(onScrobbleOnly, onFinished) {
                        { onScrobbleOnly(); onFinished() }
                    }
                    // Step 2: deferred — offer to continue with scrobble only
                    PrimaryStoryButton(
                        text = context.getString(R.string.radio_onboarding_continue),
                        onClick = onContinue,
                        modifier = Modifier.fillMaxWidth()
                    )
                } else {
                    // This follows the same pattern as onContinue. onEnableRadio runs before
                    // onFinished, and only this tap enables Radio Mode.
                    val onEnable = remember(onEnableRadio, onFinished) {
                        { onEnableRadio(); onFinished() }
                    }
                    // Step 1: main choice
                    PrimaryStoryButton(
                        text = context.getString(R.string.radio_onboarding_enable),
                        onClick = onEnable,
                        modifier = Modifier.fillMaxWidth()
                    )
                    Spacer(Modifier.height(10.dp))
                    // No remember keys are needed because the lambda captures only the state
                    // delegate. Tapping it neither calls a callback nor finishes, and the user
                    // must still confirm on the second view.
                    val onLater = remember { { showDeferExplanation = true } }
                    TextStoryButton(
                        text = context.getString(R.string.radio_onboarding_later),
                        onClick = onLater,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }
        }
    }
}
