/*
 * Decides when the trial banner applies and what it says. bannerMilestoneDays maps the remaining
 * time to a milestone for the caller to act on. countdownText turns milliseconds into a days,
 * hours or minutes string, and the banner composable shows that string and reports each view.
 */
package com.alrario.app.ui.components

import android.content.Context
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.alrario.app.R
import com.alrario.app.ui.theme.creamText
import com.alrario.app.ui.theme.goldBright
import com.alrario.app.ui.theme.mutedLavender

object TrialUi {
    /**
     * One day is 86,400,000 ms; the Long literal keeps it * DAY_MS in Long arithmetic.
     */
    private const val DAY_MS = 24 * 60 * 60 * 1000L
    /**
     * Must stay ascending, because firstOrNull returns the first match: 2.5 days left gives 3, 0.5
     * days gives 1 and 8 days gives null.
     */
    private val MILESTONE_DAYS = listOf(1, 3, 7)

    /** The smallest milestone (in days) the remaining trial time has reached, or null above them all. */
    fun bannerMilestoneDays(remainingMs: Long): Int? =
        MILESTONE_DAYS.firstOrNull { remainingMs <= it * DAY_MS }
}

/** "d h", "h m" or "m" text for the remaining time, never negative. */
private fun countdownText(context: Context, remainingMs: Long): String {
    // Counts whole minutes, rounded down: 59,999 ms shows as 0 minutes, and a negative time also
    // shows as 0.
    val mins = remainingMs.coerceAtLeast(0L) / 60_000L
    // For 1,565 minutes: d = 1, h = 26 % 24 = 2 and m = 5.
    val (d, h, m) = Triple(mins / (24 * 60), mins / 60 % 24, mins % 60)
    // Only the two largest units are shown, so once days are left the minutes are dropped.
    return when {
        d > 0 -> context.getString(R.string.trial_countdown_days_hours, d.toInt(), h.toInt())
        h > 0 -> context.getString(R.string.trial_countdown_hours_mins, h.toInt(), m.toInt())
        else -> context.getString(R.string.trial_countdown_mins, m.toInt())
    }
}

/** Shows the trial time left; [onBannerViewed] runs once per remaining time shown. */
@Composable
fun TrialCountdownBanner(remainingMs: Long, onBannerViewed: () -> Unit, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    // Keyed on remainingMs, so recomposing with the same value doesn't call it again, while a new
    // value or a fresh entry into composition does.
    LaunchedEffect(remainingMs) { onBannerViewed() }
    Column(
        modifier
            .fillMaxWidth()
            .border(1.dp, goldBright.copy(alpha = 0.6f), RoundedCornerShape(14.dp))
            .padding(12.dp),
    ) {
        Text(ctx.getString(R.string.trial_countdown_title), style = MaterialTheme.typography.titleSmall, color = goldBright)
        Text(
            ctx.getString(R.string.trial_countdown_body, countdownText(ctx, remainingMs)),
            style = MaterialTheme.typography.titleMedium,
            color = creamText,
        )
        Text(ctx.getString(R.string.trial_countdown_hint), style = MaterialTheme.typography.bodySmall, color = mutedLavender)
    }
}
