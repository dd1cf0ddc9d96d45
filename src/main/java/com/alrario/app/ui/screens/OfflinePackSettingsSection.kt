/*
 * Joins the stored offline-pack phase and the repository's progress count into one
 * OfflinePackUiState flow, and draws the settings block from such a state.
 * OfflinePackSettingsSection receives the state with clear and rebuild callbacks; it starts
 * nothing itself and only invokes onClear or onRebuild. A rebuild runs the clear step to
 * completion before starting a new collection.
 */
package com.alrario.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.alrario.app.AlraRioApp
import com.alrario.app.R
import com.alrario.app.data.repository.OfflinePackRepository
import com.alrario.app.domain.OfflinePackPhase
import com.alrario.app.domain.OfflinePackUiState
import com.alrario.app.ui.components.SecondaryStoryButton
import com.alrario.app.ui.theme.creamText
import com.alrario.app.ui.theme.mutedLavender
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

/** The settings screen's offline-pack actions. */
internal object OfflinePacks {
    /**
     * combine emits only after both sources have emitted once, then again whenever either changes.
     * The phase is a stored id mapped through fromId, and the total is always the fixed PACK_SIZE;
     * for example, 12 done while collecting gives done 12 and total PACK_SIZE.
     */
    fun uiState(app: AlraRioApp): Flow<OfflinePackUiState> = combine(
        app.settingsDataStore.offlinePackPhase,
        app.offlinePackRepository.progress,
    ) { phase, done -> OfflinePackUiState(OfflinePackPhase.fromId(phase), done, OfflinePackRepository.PACK_SIZE) }

    /** Stops a running collection and drops the pack gathered so far. */
    suspend fun clearOfflineCache(app: AlraRioApp) = cancelPackCollection(app)

    /** Drops the old pack and starts collecting a new one. */
    suspend fun rebuildOfflineCache(app: AlraRioApp) {
        // Clearing is awaited before starting, so the new collection begins only after the cancel
        // step returns.
        clearOfflineCache(app)
        startPackCollection(app)
    }
}

/** Offline pack status with start/refresh and cancel; locked tiers see the hint and no actions. */
@Composable
internal fun OfflinePackSettingsSection(
    canUseOfflineCache: Boolean,
    state: OfflinePackUiState,
    onClear: () -> Unit,
    onRebuild: () -> Unit,
) {
    val ctx = LocalContext.current
    // These three phases count as running: progress shows, Cancel appears and start or refresh is
    // disabled.
    val busy = state.phase in setOf(OfflinePackPhase.COLLECTING, OfflinePackPhase.TRACKS_READY, OfflinePackPhase.GENERATING)
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(ctx.getString(R.string.settings_offline_pack_intro), style = MaterialTheme.typography.bodySmall, color = mutedLavender)
        // Every other phase falls to the idle summary.
        val status = when (state.phase) {
            OfflinePackPhase.COLLECTING -> R.string.settings_offline_pack_collecting_hint
            OfflinePackPhase.TRACKS_READY, OfflinePackPhase.GENERATING -> R.string.settings_offline_pack_generating
            OfflinePackPhase.DONE -> R.string.settings_offline_pack_ready
            else -> R.string.settings_offline_pack_summary_idle
        }
        // The status line always shows, whatever the tier.
        Text(ctx.getString(status), style = MaterialTheme.typography.bodyMedium, color = creamText)
        if (busy) {
            Text(
                ctx.getString(R.string.settings_offline_pack_progress, state.done, state.total),
                style = MaterialTheme.typography.bodySmall,
                color = mutedLavender,
            )
        }
        // canUseOfflineCache adds this hint and gates only the start or refresh button below.
        if (!canUseOfflineCache) {
            Text(ctx.getString(R.string.settings_premium_locked_hint), style = MaterialTheme.typography.bodySmall, color = mutedLavender)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The label reads refresh once a pack is DONE and start otherwise; both call
            // onRebuild.
            SecondaryStoryButton(
                text = ctx.getString(
                    if (state.phase == OfflinePackPhase.DONE) R.string.settings_offline_pack_refresh else R.string.settings_offline_pack_start,
                ),
                onClick = onRebuild,
                enabled = canUseOfflineCache && !busy,
            )
            // Cancel shows only while busy and is not gated by canUseOfflineCache.
            if (busy) SecondaryStoryButton(ctx.getString(R.string.settings_offline_pack_cancel), onClear)
        }
    }
}
