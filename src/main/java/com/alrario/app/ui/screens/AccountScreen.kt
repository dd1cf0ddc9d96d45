/*
 * Shows the signed-in account and its billing tab on one screen, switching between them with a
 * local flag seeded from billing. On first composition a LaunchedEffect reads the backend URL,
 * shows the cached profile, fetches the auth config and refreshes profile and link from the
 * server, then loads billing state; with no backend URL it stops at once. Dialogs for logout,
 * Telegram linking, card unlinking and purchase sit above the layout and are driven by boolean
 * states. Their confirm actions launch suspend helpers on the screen's scope with the same
 * MutableState holders, so the helpers' writes redraw the screen. The billing states are grouped
 * in BillingUiState and passed on field by field.
 */
package com.alrario.app.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.datastore.preferences.core.Preferences
import com.alrario.app.AlraRioApp
import com.alrario.app.R
import com.alrario.app.data.local.SettingsDataStore
import com.alrario.app.data.remote.AccountAuthManager
import com.alrario.app.ui.components.AlraRioBackground
import com.alrario.app.ui.components.BillingPlanOption
import com.alrario.app.ui.components.GlassCard
import com.alrario.app.ui.components.PrimaryStoryButton
import com.alrario.app.ui.components.SecondaryStoryButton
import com.alrario.app.ui.components.TextStoryButton
import com.alrario.app.ui.theme.creamText
import com.alrario.app.ui.theme.mutedLavender
import kotlinx.coroutines.flow.first
import org.telegram.login.TelegramLoginWidget
import kotlinx.coroutines.launch
import java.text.DateFormat
import java.util.Date

/** Play's installer package; the app bought there pays through Play Billing, elsewhere on the web. */
private const val PLAY_STORE_INSTALLER = "com.android.vending"

/**
 * The account (route account) and its billing tab (route account/billing, [billing] true): the
 * profile from the backend, logout, Telegram link, the plans and their purchase, card unlink.
 * [onOpenLogin] leads a signed-out user to the login.
 */
@Composable
fun AccountScreen(
    onBack: () -> Unit,
    onOpenLogin: () -> Unit,
    billing: Boolean = false,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // The cast assumes the application class is AlraRioApp; any other type throws
    // ClassCastException.
    val app = context.applicationContext as AlraRioApp
    val scope = rememberCoroutineScope()
    // remember has no key, so this is seeded from billing only once; a later change to billing
    // doesn't switch the tab.
    val showBilling = remember { mutableStateOf(billing) }
    val backendUrl = remember { mutableStateOf("") }
    val noBackend = remember { mutableStateOf(false) }
    // Starts true, which keeps logout disabled until the first refresh ends. With no backend URL
    // the effect returns early, so this stays true and profile stays null.
    val refreshing = remember { mutableStateOf(true) }
    val profile = remember { mutableStateOf<AccountAuthManager.AccountProfile?>(null) }
    // A display name from the cache, shown when the profile carries none.
    val storedName = remember { mutableStateOf<String?>(null) }
    // Shared by the profile card and the Telegram dialog; blank means nothing to show.
    val message = remember { mutableStateOf("") }
    val showLogoutConfirm = remember { mutableStateOf(false) }
    val showTelegramSheet = remember { mutableStateOf(false) }
    val authConfig = remember { mutableStateOf<AccountAuthManager.AuthConfig?>(null) }
    // Remembered once, so billing state survives recomposition of the screen.
    val b = remember { BillingUiState() }

    // The profile and the tier are read from the backend each time the screen opens; the cached
    // profile shows until then, and stays when the backend can't be asked.
    LaunchedEffect(Unit) {
        backendUrl.value = app.settingsDataStore.backendUrl.first()
        noBackend.value = backendUrl.value.isBlank()
        if (noBackend.value) return@LaunchedEffect
        // A single preferences snapshot feeds both the stored name and the cached profile.
        val cached = app.settingsDataStore.dataStore.data.first()
        storedName.value = cached[SettingsDataStore.KEY_ACCOUNT_DISPLAY_NAME]
        profile.value = cachedProfile(cached)
        // Kept for the Telegram dialog, which shows the not-configured hint while this is null.
        authConfig.value = app.accountAuthManager.fetchConfig(backendUrl.value)
        syncAccountProfileAndLink(app, backendUrl, profile)
        // Logout waits for the refresh, whose save would otherwise bring the cleared session back.
        refreshing.value = false
        // Pre-fills the web-payment e-mail from the refreshed profile, or empties it when there is
        // none.
        b.email.value = profile.value?.email.orEmpty()
        // Billing is refreshed after the profile, once the logout button has already been enabled.
        refreshBilling(app, backendUrl, b.premiumActive, b.premiumUntil, b.autoRenew, b.cardSaved)
    }

    if (showLogoutConfirm.value) {
        ConfirmDialog(
            title = context.getString(R.string.settings_auth_logout_confirm_title),
            body = context.getString(R.string.settings_auth_logout_confirm_body),
            confirm = context.getString(R.string.settings_auth_logout),
            onDismiss = { showLogoutConfirm.value = false },
        ) {
            // Gets showLogoutConfirm so the helper can close the dialog itself.
            scope.launch { logoutAccount(app, context, profile, message, showLogoutConfirm) }
        }
    }
    if (showTelegramSheet.value) {
        // Null when no config has been fetched or Telegram isn't shown; then no widget is placed,
        // and the text falls back to the not-configured hint.
        val config = authConfig.value?.takeIf { it.showsTelegramLogin }
        AlertDialog(
            onDismissRequest = { showTelegramSheet.value = false },
            confirmButton = {
                config?.let {
                    TelegramLoginWidget(it.telegramBotUsername) { payload ->
                        scope.launch {
                            // Gets profile, so a successful link can redraw the profile card.
                            linkTelegramAndLoad(context, app, payload, backendUrl, message, showTelegramSheet, profile)
                        }
                    }
                }
            },
            dismissButton = { CancelButton { showTelegramSheet.value = false } },
            title = { Text(context.getString(R.string.settings_auth_telegram), color = creamText) },
            text = {
                val hint = if (config == null) R.string.settings_auth_telegram_not_configured else R.string.settings_auth_link_hint
                Text(message.value.ifBlank { context.getString(hint) }, color = mutedLavender)
            },
        )
    }
    // Once unlinkMessage is set, it replaces the default body. Confirm is disabled while
    // unlinkLoading is true.
    if (b.showUnlinkConfirm.value) {
        ConfirmDialog(
            title = context.getString(R.string.billing_unlink_card_title),
            body = b.unlinkMessage.value ?: context.getString(R.string.billing_unlink_card_body),
            confirm = context.getString(R.string.billing_unlink_card_confirm),
            busy = b.unlinkLoading.value,
            onDismiss = { b.showUnlinkConfirm.value = false },
        ) {
            scope.launch {
                confirmCardUnlink(
                    app, context, b.unlinkLoading, b.unlinkMessage, backendUrl, b.autoRenew,
                    b.cardSaved, b.showUnlinkConfirm, b.premiumActive, b.premiumUntil,
                )
            }
        }
    }
    // The body shows the last billing error when there is one, otherwise the title of the selected
    // plan.
    if (b.showConfirmDialog.value) {
        ConfirmDialog(
            title = context.getString(R.string.billing_premium_title),
            body = b.error.value ?: context.getString(b.selectedPlan.value.titleRes),
            confirm = context.getString(R.string.billing_subscribe_cta),
            busy = b.loading.value,
            onDismiss = { b.showConfirmDialog.value = false },
        ) {
            scope.launch {
                // Whether the app came from Play is read at tap time and picks the payment path
                // inside the helper. The screen scope is passed too.
                runBillingPurchase(
                    installedFromPlay(context), app, context, b.selectedPlan.value, backendUrl,
                    b.loading, b.error, scope, b.showConfirmDialog, b.premiumActive, b.premiumUntil,
                    b.autoRenew, b.cardSaved, b.email, b.paymentUrl,
                )
            }
        }
    }

    AlraRioBackground(modifier = modifier) {
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextStoryButton(context.getString(R.string.action_back), onBack)
                Tab(context.getString(R.string.nav_account), !showBilling.value) { showBilling.value = false }
                Tab(context.getString(R.string.billing_tab), showBilling.value) { showBilling.value = true }
            }
            // The no-backend note sits above the card, and the card is still shown.
            if (noBackend.value) Body(context.getString(R.string.billing_no_backend))
            GlassCard(Modifier.fillMaxWidth(), glowCorner = true) {
                if (showBilling.value) {
                    // askEmail is true both when there is no profile and when the profile has no
                    // e-mail.
                    BillingContent(context, b, askEmail = profile.value?.email == null)
                } else {
                    ProfileContent(
                        context, profile.value, storedName.value, message.value, refreshing.value, onOpenLogin,
                        showTelegramSheet, showLogoutConfirm,
                    )
                }
            }
        }
    }
}

/** The billing tab's states, in the shape the billing helpers take them. */
internal class BillingUiState {
    /**
     * True while a premium subscription is reported active.
     */
    val premiumActive = mutableStateOf(false)
    /**
     * End of premium as epoch milliseconds; null when unknown.
     */
    val premiumUntil = mutableStateOf<Long?>(null)
    val autoRenew = mutableStateOf(false)
    val cardSaved = mutableStateOf(false)
    val loading = mutableStateOf(false)
    /**
     * Shown under the subscribe button and as the purchase dialog's body.
     */
    val error = mutableStateOf<String?>(null)
    val showConfirmDialog = mutableStateOf(false)
    val email = mutableStateOf("")
    /**
     * A payment link, shown in a selectable text so it can be copied.
     */
    val paymentUrl = mutableStateOf<String?>(null)
    /**
     * Starts at MONTH until the user picks another plan.
     */
    val selectedPlan = mutableStateOf(BillingPlanOption.MONTH)
    val unlinkLoading = mutableStateOf(false)
    val unlinkMessage = mutableStateOf<String?>(null)
    val showUnlinkConfirm = mutableStateOf(false)
}

/**
 * A null profile shows the not-linked text and a login button. Otherwise each profile field that
 * isn't null gets its own line.
 */
@Composable
private fun ColumnScope.ProfileContent(
    context: Context,
    profile: AccountAuthManager.AccountProfile?,
    storedName: String?,
    message: String,
    refreshing: Boolean,
    onOpenLogin: () -> Unit,
    showTelegramSheet: MutableState<Boolean>,
    showLogoutConfirm: MutableState<Boolean>,
) {
    if (profile == null) {
        Body(context.getString(R.string.settings_auth_not_linked))
        PrimaryStoryButton(context.getString(R.string.settings_auth_open_login), onOpenLogin, Modifier.fillMaxWidth())
    } else {
        Body(context.getString(R.string.settings_auth_linked))
        profile.email?.let { Body("${context.getString(R.string.settings_auth_email)}: $it") }
        profile.telegramUsername?.let { Body("${context.getString(R.string.settings_auth_telegram)}: @$it") }
        (profile.displayName ?: storedName)?.let { Body("${context.getString(R.string.account_profile_display_name)}: $it") }
        profile.plan?.let { Body(it) }
        // The trial end is epoch milliseconds, formatted as a medium date.
        profile.trialUntil?.let { Body(context.getString(R.string.settings_auth_trial_until, formatDate(it))) }
        profile.premiumUntil?.let { Body("${context.getString(R.string.billing_premium_title)}: ${formatDate(it)}") }
        // The link button is offered only while no Telegram username is known.
        if (profile.telegramUsername == null) {
            SecondaryStoryButton(context.getString(R.string.settings_auth_link_telegram), {
                showTelegramSheet.value = true
            }, Modifier.fillMaxWidth())
        }
        // Disabled during the refresh, per the rule set where refreshing is cleared.
        SecondaryStoryButton(context.getString(R.string.settings_auth_logout), {
            showLogoutConfirm.value = true
        }, Modifier.fillMaxWidth(), enabled = !refreshing)
    }
    // The message shows in both the linked and the signed-out state.
    if (message.isNotBlank()) Body(message)
}

@Composable
private fun ColumnScope.BillingContent(context: Context, b: BillingUiState, askEmail: Boolean) {
    Body(context.getString(R.string.billing_intro))
    // An active premium shows its title and end date; otherwise the basic plan's price and
    // features are listed.
    if (b.premiumActive.value) {
        Title(context.getString(R.string.settings_auth_premium))
        b.premiumUntil.value?.let { Body(formatDate(it)) }
    } else {
        Title(context.getString(R.string.billing_basic_title))
        Body(context.getString(R.string.billing_basic_price))
        listOf(R.string.billing_basic_1, R.string.billing_basic_2, R.string.billing_basic_3)
            .forEach { Body(context.getString(it)) }
    }
    Title(context.getString(R.string.billing_premium_title))
    Body(context.getString(R.string.billing_premium_pitch))
    listOf(R.string.billing_premium_1, R.string.billing_premium_2, R.string.billing_premium_3, R.string.billing_premium_4)
        .forEach { Body(context.getString(it)) }
    Title(context.getString(R.string.billing_plans_heading))
    // One row per BillingPlanOption entry. The selectable modifier makes the whole row the click
    // target, which is why the RadioButton's onClick is null.
    BillingPlanOption.entries.forEach { plan ->
        Row(
            Modifier.selectable(b.selectedPlan.value == plan) { b.selectedPlan.value = plan },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RadioButton(selected = b.selectedPlan.value == plan, onClick = null)
            Body(context.getString(plan.titleRes))
        }
    }
    // Play installs get a hint and no e-mail field; other installs ask for an e-mail only when the
    // profile lacks one.
    if (installedFromPlay(context)) {
        Body(context.getString(R.string.billing_play_hint))
    } else if (askEmail) {
        // Without the profile's e-mail (a Telegram-only account) the web payment asks for one.
        LoginField(b.email, R.string.settings_auth_email, KeyboardType.Email)
    }
    PrimaryStoryButton(
        context.getString(R.string.billing_subscribe_cta),
        {
            // Clearing the error first lets the dialog body fall back to the plan title.
            b.error.value = null
            b.showConfirmDialog.value = true
        },
        Modifier.fillMaxWidth(),
        enabled = !b.loading.value,
    )
    b.error.value?.let { Body(it) }
    b.paymentUrl.value?.let { SelectionContainer { Body(it) } }
    // Unlinking is offered only while a saved card is reported.
    if (b.cardSaved.value) {
        SecondaryStoryButton(
            context.getString(R.string.billing_unlink_card),
            {
                b.unlinkMessage.value = null
                b.showUnlinkConfirm.value = true
            },
            Modifier.fillMaxWidth(),
            enabled = !b.unlinkLoading.value,
        )
    }
    b.unlinkMessage.value?.let { Body(it) }
}

/**
 * Cancel is always enabled; busy disables only the confirm button.
 */
@Composable
private fun ConfirmDialog(
    title: String,
    body: String,
    confirm: String,
    onDismiss: () -> Unit,
    busy: Boolean = false,
    onConfirm: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onConfirm, enabled = !busy) { Text(confirm) } },
        dismissButton = { CancelButton(onDismiss) },
        title = { Text(title, color = creamText) },
        text = { Text(body, color = mutedLavender) },
    )
}

@Composable
private fun CancelButton(onClick: () -> Unit) {
    TextButton(onClick = onClick) { Text(LocalContext.current.getString(R.string.action_cancel)) }
}

@Composable
private fun Tab(label: String, selected: Boolean, onClick: () -> Unit) {
    // Selection is shown by colour alone: cream when selected, lavender otherwise.
    TextButton(onClick = onClick) { Text(label, color = if (selected) creamText else mutedLavender) }
}

@Composable
private fun Title(text: String) {
    Text(text, style = MaterialTheme.typography.titleMedium, color = creamText)
}

@Composable
private fun Body(text: String) {
    Text(text, style = MaterialTheme.typography.bodyMedium, color = mutedLavender)
}

/** The profile cached at the last login or refresh; null unless the account is linked. */
private fun cachedProfile(p: Preferences) = with(SettingsDataStore) {
    // Both a missing key (null) and false read as not linked.
    if (p[KEY_ACCOUNT_LINKED] != true) {
        null
    } else {
        // The arguments are positional and must keep the order of AccountProfile's constructor
        // parameters.
        AccountAuthManager.AccountProfile(
            p[KEY_ACCOUNT_ID], p[KEY_ACCOUNT_EMAIL], p[KEY_ACCOUNT_DISPLAY_NAME], p[KEY_ACCOUNT_TELEGRAM_USERNAME],
            p[KEY_ACCOUNT_TELEGRAM_ID], p[KEY_ACCOUNT_PLAN], p[KEY_ACCOUNT_TRIAL_UNTIL], p[KEY_ACCOUNT_PREMIUM_UNTIL],
        )
    }
}

/**
 * Formats epoch milliseconds as a medium-length date in the default locale and time zone.
 */
private fun formatDate(millis: Long): String = DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(millis))

/**
 * getInstallerPackageName is deprecated since API 30 and returns null for installs with no
 * recorded installer. Those installs compare unequal here and take the web payment path.
 */
@Suppress("DEPRECATION")
private fun installedFromPlay(context: Context): Boolean =
    context.packageManager.getInstallerPackageName(context.packageName) == PLAY_STORE_INSTALLER
