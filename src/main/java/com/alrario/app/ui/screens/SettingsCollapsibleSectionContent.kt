/*
 * Renders the collapsible settings section as Compose rows bound to draft MutableState values that
 * the caller owns. The toggles and radio buttons only write those drafts and never touch
 * persistent storage themselves. Choosing a language first checks the switch policy held in
 * languageSwitchToEn. When a move to English is explicitly disallowed, the code stores a hint and
 * raises showLanguageUpgradeDialog instead of changing the draft. The dialog shows that hint and
 * either calls onOpenAccountBilling or simply closes.
 */
package com.alrario.app.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.alrario.app.R
import com.alrario.app.data.local.SettingsDataStore
import com.alrario.app.data.remote.LanguageSwitchPolicyResponse
import com.alrario.app.domain.AppLanguage
import com.alrario.app.ui.theme.creamText
import com.alrario.app.ui.theme.deepVoid
import com.alrario.app.ui.theme.mutedLavender
import java.util.Locale
import kotlinx.coroutines.CoroutineScope

/** Раскрываемые настройки: автоперехват / ручной режим, уведомления, озвучка треков, язык. */
@Composable
internal fun ColumnScope.SettingsCollapsibleSectionContent(
    autoPlaybackOn: Boolean,
    context: Context,
    canManualMode: Boolean,
    autoPlaybackOnUi: MutableState<Boolean>,
    factNotificationsUi: MutableState<Boolean>,
    speakTrackNamesUi: MutableState<Boolean>,
    appLanguageUi: MutableState<AppLanguage>,
    scope: CoroutineScope,
    settings: SettingsDataStore,
    baseContext: Context,
    languageSwitchToEn: MutableState<LanguageSwitchPolicyResponse?>,
    languageUpgradeHint: MutableState<String?>,
    showLanguageUpgradeDialog: MutableState<Boolean>,
    onOpenAccountBilling: () -> Unit,
) {
    // The label and checked state come from the autoPlaybackOn parameter, not from
    // autoPlaybackOnUi. The switch is disabled only when manual mode is locked and auto is already
    // off.
    SettingSwitchRow(
        label = if (autoPlaybackOn) {
            context.getString(R.string.settings_auto_intercept)
        } else {
            context.getString(R.string.settings_manual_mode)
        },
        checked = autoPlaybackOn,
        onCheckedChange = { auto ->
            when {
                // Turning auto on always updates the draft. Turning it off only does so when
                // canManualMode is true; otherwise the change is silently dropped, so the switch
                // stays on.
                auto -> autoPlaybackOnUi.value = true
                canManualMode -> autoPlaybackOnUi.value = false
            }
        },
        enabled = canManualMode || autoPlaybackOn,
    )
    // Shown whenever manual mode is unavailable, whether or not auto is currently on.
    if (!canManualMode) {
        Text(
            context.getString(R.string.settings_premium_locked_hint),
            style = MaterialTheme.typography.bodySmall,
            color = mutedLavender,
        )
    }
    // Unlike the auto switch, these two write their drafts directly, with no gating.
    SettingSwitchRow(
        label = context.getString(R.string.settings_fact_notifications),
        checked = factNotificationsUi.value,
        onCheckedChange = { factNotificationsUi.value = it },
    )
    SettingSwitchRow(
        label = context.getString(R.string.settings_speak_track_names),
        checked = speakTrackNamesUi.value,
        onCheckedChange = { speakTrackNamesUi.value = it },
    )
    Spacer(Modifier.height(8.dp))
    Text(
        context.getString(R.string.settings_language),
        style = MaterialTheme.typography.labelMedium,
        color = mutedLavender,
    )
    // Each language is a radio row in fixed order; a row is selected when the draft equals its
    // language.
    listOf(
        AppLanguage.SYSTEM to context.getString(R.string.settings_language_system),
        AppLanguage.RU to context.getString(R.string.settings_language_ru),
        AppLanguage.EN to context.getString(R.string.settings_language_en),
    ).forEach { (lang, label) ->
        PreferenceRadioRow(
            label = label,
            selected = appLanguageUi.value == lang,
            onSelect = {
                val goingToEnglish = when (lang) {
                    AppLanguage.EN -> true
                    // SYSTEM counts as English unless the default locale's language is Russian.
                    // For example, "de" gives true, while "ru" or "RU" gives false.
                    AppLanguage.SYSTEM -> !Locale.getDefault().language.equals("ru", ignoreCase = true)
                    AppLanguage.RU -> false
                }
                if (goingToEnglish) {
                    // A null policy lets the switch through; only a loaded policy with allowed set
                    // to false blocks it.
                    val policy = languageSwitchToEn.value
                    if (policy != null && !policy.allowed) {
                        // The policy's hintRu is preferred, with the bundled string resource as
                        // fallback.
                        languageUpgradeHint.value = policy.hintRu ?: context.getString(R.string.settings_language_en_upgrade_hint)
                        showLanguageUpgradeDialog.value = true
                        // Leaving the lambda here skips the draft update, so the previously chosen
                        // language stays selected.
                        return@PreferenceRadioRow
                    }
                }
                // Only the draft changes; Save writes the language and recreates the activity.
                appLanguageUi.value = lang
            },
        )
    }
    // Every exit path clears the flag: dismissing, cancelling, or confirming, which opens billing
    // first.
    if (showLanguageUpgradeDialog.value) {
        // The body re-reads languageUpgradeHint with the same fallback, so it still shows text if
        // the hint is null.
        AlertDialog(
            onDismissRequest = { showLanguageUpgradeDialog.value = false },
            confirmButton = {
                TextButton(onClick = {
                    onOpenAccountBilling()
                    showLanguageUpgradeDialog.value = false
                }) {
                    Text(context.getString(R.string.settings_language_en_upgrade_cta))
                }
            },
            dismissButton = {
                TextButton(onClick = { showLanguageUpgradeDialog.value = false }) {
                    Text(context.getString(R.string.action_cancel))
                }
            },
            title = { Text(context.getString(R.string.settings_language_en_blocked_title)) },
            text = { Text(languageUpgradeHint.value ?: context.getString(R.string.settings_language_en_upgrade_hint)) },
            containerColor = deepVoid,
            titleContentColor = creamText,
            textContentColor = mutedLavender,
        )
    }
}
