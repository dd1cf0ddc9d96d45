/*
 * Draws the account sign-in screen: a title bar with a help dialog, then a scrolling column with
 * branding, a glass card holding the login form, and a skip button. On first composition it reads
 * the backend URL from settings and, if one is set, asks the account auth manager for the server's
 * auth configuration, retrying with growing pauses, then stores it and picks the starting login
 * method. The screen owns the config, the email flow, the login mode and the help flag, and passes
 * them with setter lambdas into LoginGlassCardContent. The two internal tab controls below only
 * report a choice through their callback and hold no selection state of their own.
 */
package com.alrario.app.ui.screens

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.alrario.app.AlraRioApp
import com.alrario.app.R
import com.alrario.app.data.remote.AccountAuthManager
import com.alrario.app.ui.components.BrandTitle
import com.alrario.app.ui.components.GlassCard
import com.alrario.app.ui.components.AlraRioBackground
import com.alrario.app.ui.components.SecondaryStoryButton
import com.alrario.app.ui.components.VinylDisc
import com.alrario.app.ui.theme.accentCyan
import com.alrario.app.ui.theme.accentPink
import com.alrario.app.ui.theme.accentViolet
import com.alrario.app.ui.theme.creamText
import com.alrario.app.ui.theme.deepVoid
import com.alrario.app.ui.theme.mutedLavender
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

/**
 * Entry composable for the screen; onLoggedIn is passed only into the card content, while onSkip
 * goes both there and to the skip button at the bottom.
 */
@Composable
fun AccountLoginScreen(
    onLoggedIn: () -> Unit,
    onSkip: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // The application context must be an AlraRioApp, otherwise this cast throws; settings and the
    // auth manager are both reached through it.
    val app = context.applicationContext as AlraRioApp
    val scope = rememberCoroutineScope()
    // Default config so the form can render at once; it stays in place when no backend URL is set
    // or every fetch attempt returns null.
    var authConfig by remember {
        mutableStateOf(
            AccountAuthManager.AuthConfig(
                true,
                true,
                true,
                "example_login_bot",
                null,
                null,
                null,
            )
        )
    }
    // These states use remember rather than rememberSaveable, so they are kept across
    // recompositions but reset when the screen is recreated.
    var emailFlow by remember { mutableStateOf(EmailAuthFlow.LOGIN) }
    var loginMode by remember { mutableStateOf(LoginMode.EMAIL) }
    var showHelp by remember { mutableStateOf(false) }

    // Keyed on Unit, so it runs once when the screen enters composition and is cancelled, pauses
    // included, when the screen leaves.
    LaunchedEffect(Unit) {
        val backendUrl = app.settingsDataStore.backendUrl.first()
        // A blank URL skips the network entirely and leaves the default config and email mode.
        if (backendUrl.isBlank()) return@LaunchedEffect
        // Retry fetchConfig, waiting longer after each failed attempt.
        var fetched: AccountAuthManager.AuthConfig? = null
        // Four attempts at most; after failures the pauses are 800, 1600, 2400 and 3200 ms, so
        // with all four failing it sleeps 8000 ms in total, since a pause also follows the last
        // failure.
        for (attempt in 0 until 4) {
            fetched = app.accountAuthManager.fetchConfig(backendUrl)
            if (fetched != null) break
            delay(800L * (attempt + 1))
        }
        if (fetched != null) {
            authConfig = fetched!!
            // Email wins when enabled; otherwise Telegram if the config shows it; with neither, it
            // falls back to email, so loginMode is never left unset.
            loginMode = when {
                fetched!!.emailEnabled -> LoginMode.EMAIL
                fetched!!.showsTelegramLogin -> LoginMode.TELEGRAM
                else -> LoginMode.EMAIL
            }
        }
    }

    // The dialog closes either by tapping outside it or by its button; both paths just clear
    // showHelp.
    if (showHelp) {
        AlertDialog(
            onDismissRequest = { showHelp = false },
            confirmButton = {
                TextButton(onClick = { showHelp = false }) {
                    // The button's label is drawn by HelpDismissLabel from the same context.
                    HelpDismissLabel(context = context)
                }
            },
            title = { Text(context.getString(R.string.account_login_help_title), color = creamText) },
            text = {
                Text(
                    context.getString(R.string.account_login_help_body),
                    color = mutedLavender,
                )
            },
        )
    }

    AlraRioBackground(modifier = modifier) {
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .padding(horizontal = 24.dp),
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // A 48 dp spacer on the left matches the help IconButton's 48 dp touch target on
                // the right, so the weighted title stays centred on screen.
                Spacer(Modifier.size(48.dp))
                Text(
                    context.getString(R.string.account_login_title),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.headlineMedium,
                    color = creamText,
                    textAlign = TextAlign.Center,
                )
                IconButton(onClick = { showHelp = true }) {
                    HelpIcon(context)
                }
            }
            // weight(1f) gives this column the height left under the title row, which bounds
            // verticalScroll so tall content scrolls instead of being cut off.
            Column(
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(bottom = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                BrandTitle()
                Spacer(Modifier.height(12.dp))
                VinylDisc(size = 88.dp, rotate = true)
                Spacer(Modifier.height(16.dp))
                GlassCard(Modifier.fillMaxWidth(), glowCorner = true) {
                    // The card gets read values plus setters, so changes made inside it come back
                    // here and recompose the screen.
                    LoginGlassCardContent(
                        app = app,
                        scope = scope,
                        onLoggedIn = onLoggedIn,
                        onSkip = onSkip,
                        emailFlow = emailFlow,
                        setEmailFlow = { emailFlow = it },
                        authConfig = authConfig,
                        loginMode = loginMode,
                        setLoginMode = { loginMode = it },
                    )
                }
                Spacer(Modifier.height(16.dp))
                // Skipping here calls the same onSkip the card receives.
                SecondaryStoryButton(
                    context.getString(R.string.account_login_skip),
                    onSkip,
                    Modifier.fillMaxWidth(),
                )
            }
        }
    }
}

/**
 * Two-segment login/register switch with a sliding gradient thumb; any flow other than LOGIN is
 * shown as the second segment.
 */
@Composable
internal fun AuthFlowSegmentedControl(
    flow: EmailAuthFlow,
    onFlowChange: (EmailAuthFlow) -> Unit,
) {
    val context = LocalContext.current
    val selectedIndex = if (flow == EmailAuthFlow.LOGIN) 0 else 1
    val labels = listOf(
        context.getString(R.string.account_auth_tab_login),
        context.getString(R.string.account_auth_tab_register),
    )
    // The 3 dp padding comes after clip and background, so it insets the content, and maxWidth is
    // measured inside that inset.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp)
            .clip(RoundedCornerShape(22.dp))
            .background(deepVoid.copy(alpha = 0.55f))
            .padding(3.dp),
    ) {
        // The thumb is half the inner width; with 300 dp inside, it is 150 dp and slides between
        // offset 0 and 150 dp as selectedIndex goes from 0 to 1.
        val thumbWidth = maxWidth / 2
        val thumbOffset by animateDpAsState(
            targetValue = thumbWidth * selectedIndex,
            label = "authFlowThumb",
        )
        // Drawn before the label row so the labels sit on top of it; the 19 dp radius is half of
        // the 38 dp inner height (44 minus 2×3), giving a full pill inside the 22 dp outer
        // corners.
        Box(
            Modifier
                .offset(x = thumbOffset)
                .width(thumbWidth)
                .fillMaxHeight()
                .clip(RoundedCornerShape(19.dp))
                .background(
                    Brush.horizontalGradient(
                        listOf(
                            accentViolet,
                            accentPink.copy(alpha = 0.92f),
                            accentCyan.copy(alpha = 0.75f),
                        ),
                    ),
                ),
        )
        // Each label box takes weight 1f of the same inner width, so each lines up exactly with
        // one thumb position.
        Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
            labels.forEachIndexed { index, label ->
                val selected = index == selectedIndex
                // Selected text turns dark to read against the bright thumb; the colour change is
                // animated alongside the thumb slide.
                val textColor by animateColorAsState(
                    targetValue = if (selected) deepVoid else mutedLavender,
                    label = "authFlowLabel",
                )
                val interaction = remember { MutableInteractionSource() }
                // With indication null no ripple is drawn; only the thumb movement and label
                // colour change show the tap.
                Box(
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .clickable(
                            interactionSource = interaction,
                            indication = null,
                        ) {
                            // Index maps back to the enum; tapping the segment that is already
                            // selected still calls onFlowChange with the same value.
                            onFlowChange(
                                if (index == 0) EmailAuthFlow.LOGIN else EmailAuthFlow.REGISTER,
                            )
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        label,
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                        color = textColor,
                    )
                }
            }
        }
    }
}

/**
 * Email and Telegram text links split by a dot; it takes no config, so both links are always shown
 * whatever the server enables.
 */
@Composable
internal fun AuthMethodTextTabs(
    mode: LoginMode,
    onModeChange: (LoginMode) -> Unit,
) {
    val context = LocalContext.current
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AuthMethodLink(
            label = context.getString(R.string.settings_auth_email),
            selected = mode == LoginMode.EMAIL,
            onClick = { onModeChange(LoginMode.EMAIL) },
        )
        Text(
            "  ·  ",
            style = MaterialTheme.typography.titleMedium,
            color = mutedLavender.copy(alpha = 0.55f),
        )
        AuthMethodLink(
            label = context.getString(R.string.settings_auth_telegram),
            selected = mode == LoginMode.TELEGRAM,
            onClick = { onModeChange(LoginMode.TELEGRAM) },
        )
    }
}

/**
 * A selected link differs in three ways at once: cream colour (animated), semi-bold weight and
 * underline.
 */
@Composable
private fun AuthMethodLink(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val color by animateColorAsState(
        targetValue = if (selected) creamText else mutedLavender,
        label = "authMethodColor",
    )
    val interaction = remember { MutableInteractionSource() }
    // clickable comes before padding in the chain, so the 6 dp by 4 dp padding is part of the tap
    // area.
    Text(
        text = label,
        modifier = Modifier
            .clickable(
                interactionSource = interaction,
                indication = null,
                onClick = onClick,
            )
            .padding(horizontal = 6.dp, vertical = 4.dp),
        style = MaterialTheme.typography.titleMedium,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        color = color,
        textDecoration = if (selected) TextDecoration.Underline else TextDecoration.None,
    )
}
