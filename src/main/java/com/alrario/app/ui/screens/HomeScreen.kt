/*
 * Builds the main screen from flows on the app: the orchestrator's state, error, mode, countdown,
 * preview text and pending feedback, plus the effective now-playing track, the stored power mode,
 * the billing status and the home tour flag. Each is collected into Compose state, so any emission
 * recomposes the status card, the feedback card, the start or stop button, the power row and the
 * navigation links. Elements a tour stop points at report their bounds into a shared anchors map
 * through a local anchor modifier. The spotlight overlay drawn after the column reads the
 * rectangle for the current stop from that map. Feedback is assembled locally as a vote plus
 * toggled reasons and handed to the orchestrator as one string.
 */
package com.alrario.app.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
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
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.alrario.app.AlraRioApp
import com.alrario.app.R
import com.alrario.app.data.local.homeTourPending
import com.alrario.app.domain.AppPowerMode
import com.alrario.app.domain.OrchestratorMode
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
import com.alrario.app.ui.share.StoryShareHelper
import com.alrario.app.ui.theme.creamText
import com.alrario.app.ui.theme.errorCoral
import com.alrario.app.ui.theme.goldBright
import com.alrario.app.ui.theme.mutedLavender
import com.alrario.app.ui.tour.SettingsTourSpotlightOverlay
import com.alrario.app.ui.tour.SettingsTourStep
import com.alrario.app.util.streamingSourceLabel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * A state with no entry here makes getValue throw NoSuchElementException when that state is shown.
 */
private val stateLabels = mapOf(
    OrchestratorState.IDLE to R.string.state_idle,
    OrchestratorState.LISTENING to R.string.state_listening,
    OrchestratorState.FETCHING_STORY to R.string.state_fetching,
    OrchestratorState.PREPARING_PLAYBACK to R.string.state_preparing,
    OrchestratorState.PLAYING_STORY to R.string.state_playing,
    OrchestratorState.ERROR to R.string.state_error,
)

/**
 * List order is the button order in the power row; the stored mode picks which button is drawn as
 * primary.
 */
private val powerModeLabels = listOf(
    AppPowerMode.OFF to R.string.power_mode_off,
    AppPowerMode.ON to R.string.power_mode_on,
    AppPowerMode.PARSE_ONLY to R.string.power_mode_parse,
)

/** What a like or a dislike can be for: the key stored with the vote, and its label. */
private val feedbackReasons = mapOf(
    "like" to listOf("interesting" to R.string.feedback_like_interesting, "speech" to R.string.feedback_like_speech, "persona" to R.string.feedback_like_persona),
    "dislike" to listOf(
        "voice" to R.string.feedback_dislike_voice, "boring" to R.string.feedback_dislike_boring,
        "hallucination" to R.string.feedback_dislike_hallucination, "manner" to R.string.feedback_dislike_manner,
    ),
)

/** The home tour's stops, each with the part of home it spotlights; the trial stop only on a trial. */
private fun homeTourSteps(context: Context, trial: Boolean): List<SettingsTourStep> = listOfNotNull(
    Triple("welcome", R.string.home_tour_welcome_title, R.string.home_tour_welcome_body),
    Triple("counter", R.string.home_tour_counter_title, R.string.home_tour_counter_body),
    Triple("story", R.string.home_tour_story_btn_title, R.string.home_tour_story_btn_body),
    Triple("track", R.string.home_tour_track_title, R.string.home_tour_track_body),
    Triple("history", R.string.home_tour_history_title, R.string.home_tour_history_body),
    Triple("settings", R.string.home_tour_settings_title, R.string.home_tour_settings_body),
    Triple("account", R.string.home_tour_trial_title, R.string.home_tour_trial_body).takeIf { trial },
).map { (anchor, title, body) -> SettingsTourStep(anchor, context.getString(title), context.getString(body)) }

/**
 * Home: what the orchestrator is doing and what plays, the story's text while it plays, tracks until the next
 * story, the feedback prompt after one, the manual story, power mode and the ways out; a queued home tour over it.
 */
@Composable
fun HomeScreen(app: AlraRioApp, navController: NavHostController, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val orchestrator = app.storyOrchestrator
    val state by orchestrator.state.collectAsState()
    val error by orchestrator.errorMessage.collectAsState()
    val track by app.mediaControllerManager.effectiveNowPlaying.collectAsState()
    // Null until the data store emits, so at first no power button is highlighted.
    val powerMode by app.settingsDataStore.appPowerMode.collectAsState(null)
    val storyMode by orchestrator.mode.collectAsState()
    val tracksUntilNext by orchestrator.tracksUntilNext.collectAsState()
    val preview by orchestrator.previewText.collectAsState()
    val feedback by orchestrator.pendingFeedback.collectAsState()
    // Keyed on feedback, so the picked vote (and the reasons list below) reset whenever a new
    // pending feedback arrives or it clears. A choice never carries over to the next story.
    var vote by remember(feedback) { mutableStateOf<String?>(null) }
    val reasons = remember(feedback) { mutableStateListOf<String>() }
    // Not keyed, so it survives feedback turning null; that is what lets the thanks card show
    // after the feedback card is gone.
    var thanked by remember { mutableStateOf(false) }
    val billing by app.storyRepository.billingStatus.collectAsState()
    // The steps are rebuilt when the tier changes, adding or dropping the trial stop; a null
    // billing status counts as not trial.
    val tourSteps = remember(context, billing?.tier) { homeTourSteps(context, billing?.tier == "trial") }
    val tourPending by app.settingsDataStore.homeTourPending.collectAsState(false)
    // The index of the current stop; it starts at zero whenever the screen enters composition,
    // even if the tour was left halfway.
    var tourStep by remember { mutableIntStateOf(0) }
    // Filled by the anchor modifier as elements are laid out; a stop whose element has not been
    // positioned has no entry, so the overlay gets null for it.
    val anchors = remember { mutableStateMapOf<String, Rect>() }
    // Stores bounds in root coordinates each time the element is positioned, which includes after
    // scrolling moves it.
    fun Modifier.anchor(key: String) = onGloballyPositioned { anchors[key] = it.boundsInRoot() }
    // Used for both the last Next and for Skip. It writes completion in a coroutine and leaves
    // tourStep unchanged.
    val finishTour: () -> Unit = { scope.launch { app.settingsDataStore.setHomeTourCompleted(true) } }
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
            // The disc spins only while a story is playing.
            VinylDisc(size = 96.dp, rotate = state == OrchestratorState.PLAYING_STORY)
            GlassCard(Modifier.fillMaxWidth().anchor("track"), glowCorner = true) {
                Text(context.getString(R.string.label_orchestrator), color = mutedLavender)
                Text(context.getString(stateLabels.getValue(state)), style = MaterialTheme.typography.titleMedium, color = goldBright)
                error?.let { Text(it, color = errorCoral) }
                Text(context.getString(R.string.label_now_playing), color = mutedLavender)
                // A track that exists but is not isValid is treated like no track, for both the
                // title line and the source line.
                val playing = track?.takeIf { it.isValid }
                Text(
                    playing?.let { "${it.artist} — ${it.title}" } ?: context.getString(R.string.label_no_track),
                    style = MaterialTheme.typography.titleMedium,
                    color = creamText,
                )
                // The source line is left out when there is no valid track or when
                // streamingSourceLabel returns null for its package.
                playing?.let { streamingSourceLabel(context, it.packageName) }?.let {
                    Text("${context.getString(R.string.label_source)}: $it", color = mutedLavender)
                }
                preview?.let { Text(it, color = creamText) }
                // The countdown shows only in AUTO mode. The count goes to getQuantityString
                // twice, once to pick the plural form and once as the format argument; for
                // example, 1 picks the singular form and prints 1.
                if (storyMode == OrchestratorMode.AUTO) {
                    Text(
                        context.resources.getQuantityString(R.plurals.label_tracks_until_story, tracksUntilNext, tracksUntilNext),
                        Modifier.anchor("counter"),
                        color = goldBright,
                    )
                }
            }
            // Shown while the orchestrator holds pending feedback; f is that item, used for the
            // heading and for sharing.
            feedback?.let { f ->
                GlassCard(Modifier.fillMaxWidth()) {
                    Text(context.getString(R.string.feedback_title), style = MaterialTheme.typography.titleMedium, color = creamText)
                    Text("${f.artist} — ${f.title}", color = mutedLavender)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        for ((v, label) in listOf("like" to R.string.feedback_like, "dislike" to R.string.feedback_dislike)) {
                            // Picking a vote clears the reasons, because like and dislike have
                            // different reason keys. Tapping the already-picked vote clears them
                            // too.
                            val pick = { vote = v; reasons.clear() }
                            if (vote == v) PrimaryStoryButton(context.getString(label), pick) else SecondaryStoryButton(context.getString(label), pick)
                        }
                    }
                    // Reasons and Send appear only after a vote is picked. The reason list is
                    // looked up by that vote, which here can only be like or dislike.
                    vote?.let { v ->
                        Text(context.getString(R.string.feedback_pick_reasons), color = mutedLavender)
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            for ((key, label) in feedbackReasons.getValue(v)) {
                                // remove returns false when the key was absent, so this one
                                // expression toggles: absent keys are added and present ones
                                // removed.
                                val toggle = { if (!reasons.remove(key)) reasons.add(key) }
                                if (key in reasons) PrimaryStoryButton(context.getString(label), toggle) else SecondaryStoryButton(context.getString(label), toggle)
                            }
                        }
                        // Stored as the vote, then the reasons after a colon: "like:interesting,speech".
                        PrimaryStoryButton(context.getString(R.string.feedback_send), {
                            // With no reasons only the word is sent, e.g. like. With speech then
                            // interesting toggled on, the string is like:speech,interesting, in
                            // tap order.
                            orchestrator.submitFeedback(if (reasons.isEmpty()) v else "$v:${reasons.joinToString(",")}")
                            // thanked is set right after submitting, but the thanks card below
                            // also needs feedback to be null before it shows.
                            thanked = true
                        })
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        SecondaryStoryButton(context.getString(R.string.action_share_story), {
                            // Unlike in history, the share time here is the current time, and the
                            // audio file and voice id are passed as well, by position.
                            StoryShareHelper.shareStory(
                                context, f.artist, f.title, f.voicedText, f.narratorPreference, f.requestedTrackKey,
                                System.currentTimeMillis(), f.script, f.audioFile, f.voiceId,
                            )
                        })
                        // Skip resets thanked before dismissing, so skipping never leads to the
                        // thanks card.
                        TextStoryButton(context.getString(R.string.feedback_skip), { thanked = false; orchestrator.dismissFeedback() })
                    }
                }
            }
            // Shows after a send once the pending feedback is gone. Close resets thanked and calls
            // dismissFeedback again.
            if (feedback == null && thanked) {
                GlassCard(Modifier.fillMaxWidth()) {
                    Text(context.getString(R.string.feedback_thanks), color = goldBright)
                    TextStoryButton(context.getString(R.string.feedback_close), { thanked = false; orchestrator.dismissFeedback() })
                }
            }
            // Both branches carry the story anchor, so the tour spotlights whichever button is
            // currently showing.
            if (orchestrator.isStorySessionActive()) {
                SecondaryStoryButton(context.getString(R.string.action_stop_story), {
                    orchestrator.stopStory()
                }, Modifier.fillMaxWidth().anchor("story"))
            } else {
                PrimaryStoryButton(context.getString(R.string.action_manual_story), {
                    orchestrator.requestManualStory()
                }, Modifier.fillMaxWidth().anchor("story"))
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                for ((mode, label) in powerModeLabels) {
                    val text = context.getString(label)
                    // The current mode is drawn as primary with a click that does nothing. Until
                    // powerMode emits, no mode matches and every button is secondary.
                    if (mode == powerMode) {
                        PrimaryStoryButton(text, {})
                    } else {
                        // Only writes the setting; the row recolours once appPowerMode emits the
                        // new value.
                        SecondaryStoryButton(text, { scope.launch { app.settingsDataStore.setAppPowerMode(mode) } })
                    }
                }
            }
            // The settings tour is queued until it is done; after that settings open as they are.
            TextStoryButton(context.getString(R.string.nav_settings), {
                scope.launch {
                    // first() reads the stored flag once, at tap time, suspending until the data
                    // store emits.
                    if (app.settingsDataStore.settingsTourCompleted.first()) {
                        navController.navigate(Routes.SETTINGS)
                    } else {
                        SettingsTourEntryAction(app, navController).run()
                    }
                }
            }, Modifier.anchor("settings"))
            TextStoryButton(context.getString(R.string.nav_history), { navController.navigate(Routes.HISTORY) }, Modifier.anchor("history"))
            // The FAQ link has no anchor, so no tour stop points at it.
            TextStoryButton(context.getString(R.string.faq_title), { navController.navigate(Routes.FAQ) })
            TextStoryButton(context.getString(R.string.nav_account), { navController.navigate(Routes.ACCOUNT) }, Modifier.anchor("account"))
        }
        // Drawn after the column inside the background, so it sits over the scrolled content.
        // highlightRect is null when the index is out of range or the stop's element has no bounds
        // yet, as for the welcome stop, whose anchor no element sets; centerTooltipWhenNoHighlight
        // is passed for that case.
        SettingsTourSpotlightOverlay(
            highlightRect = tourSteps.getOrNull(tourStep)?.let { anchors[it.anchor] },
            stepIndex = tourStep,
            steps = tourSteps,
            onNext = { if (tourStep < tourSteps.lastIndex) tourStep++ else finishTour() },
            onSkip = finishTour,
            onControlsBottomChanged = {},
            visible = tourPending,
            centerTooltipWhenNoHighlight = true,
            welcomeLogoResId = R.mipmap.ic_launcher,
            welcomeCeremonial = tourStep == 0,
        )
    }
}
