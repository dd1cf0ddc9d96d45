package com.alrario.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.alrario.app.AlraRioApp
import com.alrario.app.R
import com.alrario.app.domain.AppPowerMode
import com.alrario.app.domain.OrchestratorState
import com.alrario.app.ui.components.AlraRioBackground
import com.alrario.app.ui.components.BrandTitle
import com.alrario.app.ui.components.GlassCard
import com.alrario.app.ui.components.PrimaryStoryButton
import com.alrario.app.ui.components.SecondaryStoryButton
import com.alrario.app.ui.components.TextStoryButton
import com.alrario.app.ui.components.VinylDisc
import com.alrario.app.ui.navigation.Routes
import com.alrario.app.ui.navigation.SettingsTourEntryAction
import com.alrario.app.ui.theme.creamText
import com.alrario.app.ui.theme.errorCoral
import com.alrario.app.ui.theme.goldBright
import com.alrario.app.ui.theme.mutedLavender
import com.alrario.app.util.streamingSourceLabel
import kotlinx.coroutines.launch

private val stateLabels = mapOf(
    OrchestratorState.IDLE to R.string.state_idle,
    OrchestratorState.LISTENING to R.string.state_listening,
    OrchestratorState.FETCHING_STORY to R.string.state_fetching,
    OrchestratorState.PREPARING_PLAYBACK to R.string.state_preparing,
    OrchestratorState.PLAYING_STORY to R.string.state_playing,
    OrchestratorState.ERROR to R.string.state_error,
)

private val powerModeLabels = listOf(
    AppPowerMode.OFF to R.string.power_mode_off,
    AppPowerMode.ON to R.string.power_mode_on,
    AppPowerMode.PARSE_ONLY to R.string.power_mode_parse,
)

/** Home: what the orchestrator is doing and what plays, the manual story, power mode and the ways out. */
@Composable
fun HomeScreen(app: AlraRioApp, navController: NavHostController, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val orchestrator = app.storyOrchestrator
    val state by orchestrator.state.collectAsState()
    val error by orchestrator.errorMessage.collectAsState()
    val track by app.mediaControllerManager.effectiveNowPlaying.collectAsState()
    val powerMode by app.settingsDataStore.appPowerMode.collectAsState(null)
    AlraRioBackground(modifier) {
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            BrandTitle()
            VinylDisc(size = 96.dp, rotate = state == OrchestratorState.PLAYING_STORY)
            GlassCard(Modifier.fillMaxWidth(), glowCorner = true) {
                Text(context.getString(R.string.label_orchestrator), color = mutedLavender)
                Text(context.getString(stateLabels.getValue(state)), style = MaterialTheme.typography.titleMedium, color = goldBright)
                error?.let { Text(it, color = errorCoral) }
                Text(context.getString(R.string.label_now_playing), color = mutedLavender)
                val playing = track?.takeIf { it.isValid }
                Text(
                    playing?.let { "${it.artist} — ${it.title}" } ?: context.getString(R.string.label_no_track),
                    style = MaterialTheme.typography.titleMedium,
                    color = creamText,
                )
                playing?.let { streamingSourceLabel(context, it.packageName) }?.let {
                    Text("${context.getString(R.string.label_source)}: $it", color = mutedLavender)
                }
            }
            if (orchestrator.isStorySessionActive()) {
                SecondaryStoryButton(context.getString(R.string.action_stop_story), {
                    orchestrator.stopStory()
                }, Modifier.fillMaxWidth())
            } else {
                PrimaryStoryButton(context.getString(R.string.action_manual_story), {
                    orchestrator.requestManualStory()
                }, Modifier.fillMaxWidth())
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                for ((mode, label) in powerModeLabels) {
                    val text = context.getString(label)
                    if (mode == powerMode) {
                        PrimaryStoryButton(text, {})
                    } else {
                        SecondaryStoryButton(text, { scope.launch { app.settingsDataStore.setAppPowerMode(mode) } })
                    }
                }
            }
            TextStoryButton(context.getString(R.string.nav_settings), {
                scope.launch { SettingsTourEntryAction(app, navController).run() }
            })
            TextStoryButton(context.getString(R.string.nav_history), { navController.navigate(Routes.HISTORY) })
            TextStoryButton(context.getString(R.string.faq_title), { navController.navigate(Routes.FAQ) })
            TextStoryButton(context.getString(R.string.nav_account), { navController.navigate(Routes.ACCOUNT) })
        }
    }
}
