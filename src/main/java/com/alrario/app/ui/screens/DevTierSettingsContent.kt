/*
 * Renders a developer tier section: a hint, the current tier and the last feedback message when
 * they are set, then one button per tier choice. Each button saves the choice locally, sends it to
 * the backend, shows the tier the server reports and refreshes the quota. The caller owns
 * devTierLabel and devTierFeedback, and the launched coroutines write to them, so the section
 * recomposes when a request finishes.
 */
package com.alrario.app.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.alrario.app.AlraRioApp
import com.alrario.app.R
import com.alrario.app.ui.components.SecondaryStoryButton
import com.alrario.app.ui.theme.goldBright as GoldBright
import com.alrario.app.ui.theme.LiveGreen
import com.alrario.app.ui.theme.mutedLavender as MutedLavender
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DevTierSettingsContent(
  private val context: Context,
  private val devTierLabel: MutableState<String?>,
  private val devTierFeedback: MutableState<String?>,
  private val scope: CoroutineScope,
  private val app: AlraRioApp,
  private val backendUrl: State<String>,
) {
  @Composable
  operator fun invoke(sectionScope: ColumnScope) {
    Text(
      text = context.getString(R.string.settings_dev_tier_hint),
      style = MaterialTheme.typography.labelMedium,
      color = MutedLavender,
    )
    // The state is read during composition, so this line appears or disappears as soon as a
    // request sets or clears the label.
    val current = devTierLabel.value
    if (current != null) {
      Spacer(Modifier.height(4.dp))
      Text(
        text = context.getString(R.string.settings_dev_tier_current, current),
        style = MaterialTheme.typography.labelMedium,
        color = GoldBright,
      )
    }
    val feedback = devTierFeedback.value
    if (feedback != null) {
      Spacer(Modifier.height(4.dp))
      Text(
        text = feedback,
        style = MaterialTheme.typography.labelSmall,
        color = LiveGreen,
      )
    }
    Spacer(Modifier.height(8.dp))
    // A null tier id resets the override
    val tiers: List<Pair<String?, Int>> = listOf(
      null to R.string.settings_dev_tier_reset,
      "free" to R.string.settings_dev_tier_free,
      "trial" to R.string.settings_dev_tier_trial,
      "premium" to R.string.settings_dev_tier_premium,
    )
    // Buttons appear in list order, so reset is always first.
    for ((tierId, labelRes) in tiers) {
      val label = context.getString(labelRes)
      SecondaryStoryButton(
        text = label,
        onClick = {
          scope.launch {
            // Old feedback is cleared before the request, so a message from an earlier press never
            // stays beside a new result.
            devTierFeedback.value = null
            try {
              // The local override is saved before the network call, so it is kept even if the
              // request throws.
              app.settingsDataStore.setDevTierOverrideLocal(tierId)
              // A value such as " host/api/ " becomes "host/api" before it reaches the client.
              val base = backendUrl.value.trim().trimEnd('/')
              val resp = app.apiClient.setDevTier(base, tierId)
              // The fallback order is server tier, then devTierOverride, then the requested id; a
              // reset where all three are null leaves the label null and hides the current-tier
              // line.
              val tier = resp.tier ?: (resp.devTierOverride ?: tierId)
              devTierLabel.value = tier
              // The hint wins over the error; if both are null, no feedback is shown.
              devTierFeedback.value = resp.hint ?: resp.error
              app.storyRepository.refreshQuota()
            } catch (e: Exception) {
              // On failure the label keeps its old value and refreshQuota is not called.
              devTierFeedback.value = e.message
            }
          }
        },
      )
      Spacer(Modifier.height(6.dp))
    }
  }
}
