/*
 * Renders the body of the settings section inside a Column: an optional trial countdown banner,
 * then radio groups for the server TTS engine, the per-provider voices, emotion, speed, story
 * length and synthesis billing, and finally the Yandex credential fields. Every draft value lives
 * in a MutableState that the caller owns. Each radio row reads that state to draw its selected
 * mark and writes its own option back on select, so the caller sees edits on its next read. The
 * only call that receives the settings store is recordTrialMilestone, launched on the caller's
 * coroutine scope. Which groups appear depends entirely on the Boolean flags and option lists
 * passed to the constructor.
 */
package com.alrario.app.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.alrario.app.R
import com.alrario.app.data.local.SettingsDataStore
import com.alrario.app.domain.EdgeVoicePreset
import com.alrario.app.domain.ElevenLabsVoice
import com.alrario.app.domain.ResolvedAppLanguage
import com.alrario.app.domain.ServerTtsProvider
import com.alrario.app.domain.StoryLength
import com.alrario.app.domain.TtsEmotion
import com.alrario.app.domain.TtsSpeed
import com.alrario.app.domain.TtsVoice
import com.alrario.app.domain.UserTtsBilling
import com.alrario.app.ui.uiDescription
import com.alrario.app.ui.uiLabel
import com.alrario.app.ui.components.TrialCountdownBanner
import com.alrario.app.ui.components.TrialUi
import com.alrario.app.ui.theme.mutedLavender
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Constructor parameters fall into three kinds: show flags that gate whole groups, option lists
 * that restrict which choices a group offers, and MutableState slots that act as the two-way
 * binding for each group.
 */
internal class SettingsSectionContent(
    private val trialRemainingMs: Long?,
    private val showTrialBanner: Boolean,
    private val scope: CoroutineScope,
    private val settings: SettingsDataStore,
    private val context: Context,
    private val showServerTtsProviderChoice: Boolean,
    private val resolvedDraftLang: ResolvedAppLanguage,
    private val serverTtsProviderUi: MutableState<ServerTtsProvider>,
    private val serverTtsProviderOptions: List<ServerTtsProvider>,
    private val showEdgeVoices: Boolean,
    private val edgeVoicePresetUi: MutableState<EdgeVoicePreset>,
    private val showElevenLabsVoices: Boolean,
    private val elevenLabsVoiceUi: MutableState<ElevenLabsVoice>,
    private val showYandexVoices: Boolean,
    private val ttsVoiceUi: MutableState<TtsVoice>,
    private val ttsEmotionUi: MutableState<TtsEmotion>,
    private val ttsSpeedUi: MutableState<TtsSpeed>,
    private val storyLengthUi: MutableState<StoryLength>,
    private val userTtsBillingUi: MutableState<UserTtsBilling>,
    private val userTtsBillingOptions: List<UserTtsBilling>,
    private val yandexKeyInput: MutableState<String>,
    private val yandexFolderInput: MutableState<String>,
    private val fieldColors: TextFieldColors,
) {
    @Composable
    fun ColumnScope.Content() {
        val ctx = context
            // A null remaining time suppresses the banner even when showTrialBanner is true.
            trialRemainingMs?.let { remaining ->
                if (showTrialBanner) {
                    // The remember keys include remaining, so the callback is rebuilt whenever the
                    // countdown changes and always computes its milestone from the current value
                    // rather than a stale one.
                    val onBannerViewed = remember(remaining, scope, settings) {
                        {
                            // A null milestone means nothing is launched. Running the record
                            // inside scope.launch lets the callback return at once, without
                            // waiting for the store.
                            TrialUi.bannerMilestoneDays(remaining)?.let { day ->
                                scope.launch {
                                    recordTrialMilestone(settings, day)
                                }
                            }
                            // The explicit Unit makes the lambda's type () -> Unit; otherwise its
                            // last expression would be the Job? produced by let and launch.
                            Unit
                        }
                    }
                    TrialCountdownBanner(remaining, onBannerViewed = onBannerViewed)
                    Spacer(Modifier.height(8.dp))
                }
            }
            // The engine group iterates the caller's serverTtsProviderOptions, not every
            // ServerTtsProvider entry, so the caller decides which engines are offered.
            if (showServerTtsProviderChoice) {
                Text(
                    ctx.getString(R.string.settings_server_tts_engine),
                    style = MaterialTheme.typography.labelMedium,
                    color = mutedLavender,
                )
                serverTtsProviderOptions.forEach { option ->
                    PreferenceRadioRow(
                        label = option.uiLabel(resolvedDraftLang),
                        selected = serverTtsProviderUi.value == option,
                        onSelect = { serverTtsProviderUi.value = option },
                    )
                }
            }
            // This spacer is unconditional. With the banner shown and the engine choice hidden,
            // the gap after the banner is 8 + 8 = 16dp.
            Spacer(Modifier.height(8.dp))
            if (showEdgeVoices) {
                Text(
                    ctx.getString(R.string.settings_edge_voice),
                    style = MaterialTheme.typography.labelMedium,
                    color = mutedLavender,
                )
                // Edge presets list every enum entry, each with a description line under its
                // label.
                EdgeVoicePreset.entries.forEach { option ->
                    PreferenceRadioRow(
                        label = option.uiLabel(resolvedDraftLang),
                        selected = edgeVoicePresetUi.value == option,
                        onSelect = { edgeVoicePresetUi.value = option },
                        detail = option.uiDescription(resolvedDraftLang),
                    )
                }
                Spacer(Modifier.height(8.dp))
            }

            // ElevenLabs options take their text from the enum's own label and description methods
            // rather than from the uiLabel and uiDescription extensions. A bodySmall intro and a
            // spacer come before the list.
            if (showElevenLabsVoices) {
                Text(
                    ctx.getString(R.string.settings_premium_voice_intro),
                    style = MaterialTheme.typography.bodySmall,
                    color = mutedLavender,
                )
                Spacer(Modifier.height(8.dp))
                ElevenLabsVoice.entries.forEach { option ->
                    PreferenceRadioRow(
                        label = option.label(resolvedDraftLang),
                        selected = elevenLabsVoiceUi.value == option,
                        onSelect = { elevenLabsVoiceUi.value = option },
                        detail = option.description(resolvedDraftLang),
                    )
                }
                Spacer(Modifier.height(8.dp))
            }

            // One flag gates both the Yandex voice group and the emotion group, so emotion can
            // only be chosen when Yandex voices are shown.
            if (showYandexVoices) {
                Text(
                    ctx.getString(R.string.settings_tts_voice),
                    style = MaterialTheme.typography.labelMedium,
                    color = mutedLavender,
                )
                TtsVoice.entries.forEach { option ->
                    PreferenceRadioRow(
                        label = option.uiLabel(resolvedDraftLang),
                        selected = ttsVoiceUi.value == option,
                        onSelect = { ttsVoiceUi.value = option },
                        detail = option.uiDescription(resolvedDraftLang),
                    )
                }
                Spacer(Modifier.height(8.dp))
                Text(
                    ctx.getString(R.string.settings_tts_emotion),
                    style = MaterialTheme.typography.labelMedium,
                    color = mutedLavender,
                )
                TtsEmotion.entries.forEach { option ->
                    PreferenceRadioRow(
                        label = option.uiLabel(resolvedDraftLang),
                        selected = ttsEmotionUi.value == option,
                        onSelect = { ttsEmotionUi.value = option },
                        detail = option.uiDescription(resolvedDraftLang),
                    )
                }
                Spacer(Modifier.height(8.dp))
            }

            // Speed and story length have no flag and always appear, whichever provider groups are
            // visible.
            Text(
                ctx.getString(R.string.settings_tts_speed),
                style = MaterialTheme.typography.labelMedium,
                color = mutedLavender,
            )
            TtsSpeed.entries.forEach { option ->
                PreferenceRadioRow(
                    label = option.uiLabel(resolvedDraftLang),
                    selected = ttsSpeedUi.value == option,
                    onSelect = { ttsSpeedUi.value = option },
                )
            }
            Spacer(Modifier.height(8.dp))
            Text(
                ctx.getString(R.string.settings_story_length),
                style = MaterialTheme.typography.labelMedium,
                color = mutedLavender,
            )
            StoryLength.entries.forEach { option ->
                PreferenceRadioRow(
                    label = option.uiLabel(resolvedDraftLang),
                    selected = storyLengthUi.value == option,
                    onSelect = { storyLengthUi.value = option },
                )
            }
            // The billing header sits after a 12dp gap, larger than the 8dp used between the other
            // groups, and has 4dp of padding below it.
            Spacer(Modifier.height(12.dp))
            Text(
                ctx.getString(R.string.settings_tts_synthesis_via),
                style = MaterialTheme.typography.labelMedium,
                color = mutedLavender,
                modifier = Modifier.padding(bottom = 4.dp),
            )
            // As with the engine list, billing choices come from the caller's list rather than
            // from every UserTtsBilling entry.
            userTtsBillingOptions.forEach { option ->
                PreferenceRadioRow(
                    label = option.uiLabel(resolvedDraftLang),
                    selected = userTtsBillingUi.value == option,
                    onSelect = { userTtsBillingUi.value = option },
                )
            }
            // The credential fields appear only while the current billing draft is YANDEX.
            // Switching to another option hides them but leaves yandexKeyInput and
            // yandexFolderInput unchanged, so the typed values reappear when YANDEX is selected
            // again.
            if (userTtsBillingUi.value == UserTtsBilling.YANDEX) {
                // PasswordVisualTransformation only masks what is drawn on screen; yandexKeyInput
                // still holds the plain text the user typed.
                OutlinedTextField(
                    value = yandexKeyInput.value,
                    onValueChange = { yandexKeyInput.value = it },
                    label = { Text(yandexKeyLabel(ctx)) },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    colors = fieldColors,
                )
                Spacer(Modifier.height(8.dp))
                // The folder field has no masking transformation, unlike the key field above it.
                OutlinedTextField(
                    value = yandexFolderInput.value,
                    onValueChange = { yandexFolderInput.value = it },
                    label = { Text(yandexFolderLabel(ctx)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    colors = fieldColors,
                )
            }
    }
}
