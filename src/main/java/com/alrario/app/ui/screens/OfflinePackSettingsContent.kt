/*
 * Passes the offline pack section its cache flag, the current state snapshot, and two callbacks
 * that start a clear or a rebuild of the offline cache on the given scope.
 */
package com.alrario.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.alrario.app.AlraRioApp
import com.alrario.app.domain.OfflinePackUiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class OfflinePackSettingsContent(
  private val canUseOfflineCache: Boolean,
  private val scope: CoroutineScope,
  private val app: AlraRioApp,
  private val offlinePackState: State<OfflinePackUiState>,
) {
  @Composable
  operator fun invoke(sectionScope: ColumnScope) {
    // Reading offlinePackState.value here redraws the section whenever that state changes.
    OfflinePackSettingsSection(
      canUseOfflineCache,
      offlinePackState.value,
      { scope.launch { OfflinePacks.clearOfflineCache(app) } },
      { scope.launch { OfflinePacks.rebuildOfflineCache(app) } },
    )
  }
}
