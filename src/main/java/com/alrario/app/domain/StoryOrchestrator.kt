/*
 * Runs one story at a time under a session number: startStory and replayStory increment
 * playbackSession, and later steps check isSessionCurrent, so work from a stopped or failed
 * session quits without touching state. A story moves from LISTENING through FETCHING_STORY and
 * PREPARING_PLAYBACK to PLAYING_STORY; completeStoryPlayback or releaseStorySessionAfterFailure
 * ends it, and stopStory cancels it. musicAwaitingResume records that the music was faded for a
 * story, and resumeMusicAfterStory clears it before resuming, so the music comes back at most
 * once. Every state change is followed by publishUiState, which copies it into the notification
 * flags.
 */
package com.alrario.app.domain

import android.content.Context
import com.alrario.app.R
import com.alrario.app.data.local.SettingsDataStore
import com.alrario.app.data.local.StoryHistoryEntry
import com.alrario.app.data.model.StoryResponse
import com.alrario.app.data.model.TrackInfo
import com.alrario.app.data.remote.BackendReachability
import com.alrario.app.data.remote.MetadataCache
import com.alrario.app.data.repository.StoryRepository
import com.alrario.app.media.MediaControllerManager
import com.alrario.app.media.StoryPlayer
import com.alrario.app.service.MediaNotificationListener
import com.alrario.app.util.StoryLog
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The story engine: counts heard tracks toward the trigger, fetches a story, fades the music out,
 * plays the story, fades the music back in, then keeps it in the history and asks for feedback.
 * Runs on [scope] (the main thread).
 */
class StoryOrchestrator(
    internal val context: Context,
    internal val scope: CoroutineScope,
    internal val settingsDataStore: SettingsDataStore,
    internal val storyRepository: StoryRepository,
    internal val mediaControllerManager: MediaControllerManager,
    internal val storyPlayer: StoryPlayer,
    internal val triggerEngine: TriggerEngine,
    private val metadataCache: MetadataCache,
) {
    /**
     * The mutable flows are internal so helpers in this module can write them; other code sees
     * only the read-only views.
     */
    internal val _state = MutableStateFlow(OrchestratorState.IDLE)
    val state: StateFlow<OrchestratorState> = _state.asStateFlow()
    internal val _mode = MutableStateFlow(OrchestratorMode.AUTO)
    val mode: StateFlow<OrchestratorMode> = _mode.asStateFlow()
    internal val _pendingFeedback = MutableStateFlow<PendingStoryFeedback?>(null)
    val pendingFeedback: StateFlow<PendingStoryFeedback?> = _pendingFeedback.asStateFlow()
    internal val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()
    /**
     * Tracks left before the next auto story, from triggerEngine.tracksUntilNext with the current
     * every-N setting.
     */
    private val _tracksUntilNext = MutableStateFlow(0)
    val tracksUntilNext: StateFlow<Int> = _tracksUntilNext.asStateFlow()
    /** The story's words as far as they have been spoken. */
    private val _previewText = MutableStateFlow<String?>(null)
    val previewText: StateFlow<String?> = _previewText.asStateFlow()
    private val _currentStory = MutableStateFlow<StoryResponse?>(null)
    val currentStory: StateFlow<StoryResponse?> = _currentStory.asStateFlow()

    /**
     * True from startStory until the fetch succeeds, fails or is stopped; isStorySessionActive and
     * the manual action gate both read it alongside state.
     */
    internal var generationInFlight = false
    internal var activeStoryJob: Job? = null
    /**
     * Incremented by each new session, by stopStory and by each failure; anything holding an older
     * number treats itself as stale.
     */
    internal var playbackSession = 0
    /**
     * True while the music is faded or paused for a story and not yet resumed.
     */
    internal var musicAwaitingResume = false
    /**
     * Whether the user asked for this session; failure handling uses it to skip the trigger
     * rollback, and completion uses it to mark the first auto story done.
     */
    internal var manualStoryInFlight = false
    internal var lastStoryStartedAtMs = 0L
    /** The story audio playing now is retried once on failure (see playStoryAudio). */
    internal var audioRetryLeft = false
    /**
     * Time the last fade-out took, passed on to playStoryAudio.
     */
    private var lastFadeMs = 0L
    /**
     * The latest track counted during a session, held back and fed to onTrackCounted once the
     * session ends; a newer one replaces it.
     */
    private var pendingAutoTrack: TrackInfo? = null
    private var previewJob: Job? = null
    /**
     * The manual action stays hidden until this time; each story start sets it 20 s ahead.
     */
    private var manualCooldownUntilMs = 0L

    fun start() {
        scope.launch {
            // The saved count from earlier runs is restored before the tracks-left value is
            // computed.
            triggerEngine.restore(settingsDataStore.tracksSinceLastStory.first())
            refreshTracksUntilNext()
        }
        scope.launch { settingsDataStore.manualMode.collect(ModeCollector(this@StoryOrchestrator)) }
        scope.launch { settingsDataStore.triggerMode.collect(TriggerCollector(this@StoryOrchestrator)) }
        scope.launch { storyPlayer.state.collect(PlaybackErrorCollector(this@StoryOrchestrator)) }
        scope.launch {
            mediaControllerManager.effectiveNowPlaying.collect(
                OrchestratorTrackCollector(Ref.ObjectRef(), this@StoryOrchestrator),
            )
        }
        _state.value = OrchestratorState.LISTENING
        publishUiState()
    }

    /**
     * A session is active while generating or in any of the three story states; LISTENING, IDLE
     * and ERROR do not count.
     */
    fun isStorySessionActive(): Boolean = generationInFlight ||
        _state.value == OrchestratorState.FETCHING_STORY ||
        _state.value == OrchestratorState.PREPARING_PLAYBACK ||
        _state.value == OrchestratorState.PLAYING_STORY

    internal fun isSessionCurrent(session: Int) = session == playbackSession

    fun publishUiState() {
        val st = _state.value
        // Preparing covers fetching and preparing playback, not playing.
        MonitorNotificationState.preparingStory.value =
            st == OrchestratorState.FETCHING_STORY || st == OrchestratorState.PREPARING_PLAYBACK
        refreshManualStoryNotificationGate(generationInFlight)
    }

    internal fun refreshManualStoryNotificationGate(generationInFlight: Boolean) {
        // The action needs a valid current track, no generation and the cooldown passed. Example:
        // a story started at time t sets the cooldown to t + 20,000, so the action can show again
        // 20 s later, on the next call here.
        val hasTrack = mediaControllerManager.effectiveNowPlaying.value?.isValid == true
        MonitorNotificationState.manualStoryUi.value = MonitorNotificationState.ManualStoryUi(
            showManualAction = hasTrack && !generationInFlight && System.currentTimeMillis() >= manualCooldownUntilMs,
            statusHint = if (generationInFlight) context.getString(R.string.hint_story_still_generating) else null,
        )
    }

    internal suspend fun refreshTracksUntilNext() {
        _tracksUntilNext.value = triggerEngine.tracksUntilNext(settingsDataStore.everyNTracks.first())
    }

    /** A track was heard long enough: it counts toward the trigger, and may start an auto story. */
    suspend fun onTrackCounted(track: TrackInfo) {
        if (!track.isValid) return
        val s = settingsDataStore
        // Outside these settings the track is not counted at all, so the trigger count does not
        // grow.
        if (s.appPowerMode.first() != AppPowerMode.ON || !s.autoIntercept.first() || s.manualMode.first()) return
        // A narrator change pauses auto stories until the store's deadline (applyStoryNarrator).
        if (System.currentTimeMillis() < s.suppressAutoStoryUntil.first()) return
        // A track counted during a session is held instead of counted;
        // flushPendingAutoTrackAfterSession replays it later.
        if (isStorySessionActive()) {
            pendingAutoTrack = track
            return
        }
        val mode = s.triggerMode.first()
        // Genres come from the backend's metadata, asked for only when the trigger needs them.
        val genres = if (mode != TriggerMode.SPECIFIC_GENRES) {
            emptyList()
        } else {
            // A failed metadata lookup counts the track with no genres instead of failing.
            runCatching { metadataCache.getOrFetch(track.artist, track.title).genres }.getOrDefault(emptyList())
        }
        val due = triggerEngine.onTrackCounted(
            track = track,
            mode = mode,
            everyNTracks = s.everyNTracks.first(),
            specificArtists = s.specificArtists.first(),
            specificGenres = s.specificGenres.first(),
            genres = genres,
            sameTrackStoryEveryN = s.sameTrackStoryEveryN.first(),
        )
        // The new count is saved so start can restore it after a restart.
        s.setTracksSinceLastStory(triggerEngine.currentTracksSinceLastStory())
        refreshTracksUntilNext()
        publishUiState()
        // The story starts only after the count is saved and published.
        if (due) startStory(track, manual = false)
    }

    /**
     * If a new session is already running, the track stays pending; it is cleared before
     * relaunching so it is counted once.
     */
    internal fun flushPendingAutoTrackAfterSession(reason: String) {
        val track = pendingAutoTrack ?: return
        if (isStorySessionActive()) return
        pendingAutoTrack = null
        StoryLog.i("Pending auto track after session ($reason): ${track.displayKey}")
        scope.launch { onTrackCounted(track) }
    }

    /**
     * Only logs; no state changes.
     */
    fun onTrackSwitched(title: String, artist: String) {
        StoryLog.i("Track switched to $artist — $title")
    }

    /** The notification action and the home screen's button: a story about the track playing now. */
    fun requestManualStory() {
        scope.launch {
            // A running session rejects the request with an error message instead of queueing it.
            if (isStorySessionActive()) {
                _errorMessage.value = context.getString(R.string.error_story_in_progress)
                return@launch
            }
            // When the cached track is missing or invalid, the controller is asked to resolve it.
            val track = mediaControllerManager.effectiveNowPlaying.value?.takeIf { it.isValid }
                ?: mediaControllerManager.resolveNowPlayingTrack()?.takeIf { it.isValid }
            if (track == null) {
                _errorMessage.value = context.getString(R.string.hint_no_track_for_story)
                return@launch
            }
            startStory(track, manual = true)
        }
    }

    private fun startStory(track: TrackInfo, manual: Boolean) {
        // The pre-increment gives this story a new session number that everything launched below
        // compares against.
        val session = ++playbackSession
        manualStoryInFlight = manual
        generationInFlight = true
        _errorMessage.value = null
        _pendingFeedback.value = null
        _state.value = OrchestratorState.FETCHING_STORY
        // The cooldown starts at the request whatever the outcome, so a failed story also hides
        // the manual action for 20 s.
        manualCooldownUntilMs = System.currentTimeMillis() + MANUAL_COOLDOWN_MS
        publishUiState()
        scope.launch { refreshCooldownNotification(MANUAL_COOLDOWN_MS) }
        StoryLog.i("Story for ${track.displayKey} (manual=$manual)")
        activeStoryJob = scope.launch {
            val fadeSeconds = settingsDataStore.musicFadeSeconds.first()
            val musicPausedForStory = AtomicBoolean(false)
            // The music fades out while the story is fetched.
            val fade = async {
                if (!mediaControllerManager.isPlaying.value) return@async 0L
                musicAwaitingResume = true
                fadeOutBeforeStart(fadeSeconds).also { musicPausedForStory.set(true) }
            }
            // Manual stories and auto stories without a hot fact go through fetchStoryOnce; an
            // auto story with a hot fact calls the repository directly.
            val result = if (manual || !hasHotFact(track)) fetchStoryOnce(track) else storyRepository.fetchStory(track)
            // The fade is awaited even after a failed fetch, so lastFadeMs and musicAwaitingResume
            // are settled before the session check.
            lastFadeMs = fade.await()
            // A stop or newer session during the fetch drops the result here without changing
            // state.
            if (!isSessionCurrent(session)) return@launch
            // On failure, faded music is resumed and an auto story passes mediaRequestWasIssued
            // true, so its trigger is rolled back; a retryable connection error gets the network
            // message.
            val response = result.getOrElse { e ->
                releaseStorySessionAfterFailure(
                    musicWasDucked = musicAwaitingResume,
                    mediaRequestWasIssued = !manual,
                    errorMessage = context.getString(
                        if (BackendReachability.isRetryableConnectError(e)) R.string.error_story_network else R.string.error_story_fetch_failed,
                    ),
                )
                return@launch
            }
            // Generation ends only after a successful fetch; the failure path clears it itself.
            generationInFlight = false
            // The server reports the speed it voiced the story at; otherwise the player applies it.
            val ttsSpeed = if (response.ttsSpeed != null) 1f else settingsDataStore.ttsSpeed.first().yandexSpeed.toFloat()
            // Both track arguments start as the same track; startStoryPlayback uses track for the
            // audio lookup and requestedTrack for what follows.
            StoryPipelineLambda(
                response, this@StoryOrchestrator, Ref.ObjectRef<TrackInfo?>().apply { element = track },
                session, musicPausedForStory, manual, fadeSeconds, ttsSpeed, track,
            )()
        }
    }

    internal suspend fun startStoryPlayback(
        track: TrackInfo,
        session: Int,
        musicPausedForStory: AtomicBoolean,
        manual: Boolean,
        fadeSeconds: Float,
        ttsSpeed: Float,
        requestedTrack: TrackInfo,
        response: StoryResponse,
        playbackRetry: Boolean = false,
    ) {
        // A stale session leaves state untouched.
        if (!isSessionCurrent(session)) return
        _state.value = OrchestratorState.PREPARING_PLAYBACK
        _currentStory.value = response
        publishUiState()
        val resolveStartedAt = System.currentTimeMillis()
        val audioUrl = storyRepository.resolvePlaybackSource(track.displayKey, response.script, response.audioUrl)
        // Checked again because a stop can land while the source is being resolved.
        if (!isSessionCurrent(session)) return
        if (audioUrl == null) {
            // With no audio the faded music is resumed here first, so the failure call is told it
            // was not ducked.
            if (musicAwaitingResume) StartPlaybackResumeLambda(this, fadeSeconds)()
            releaseStorySessionAfterFailure(
                musicWasDucked = false,
                mediaRequestWasIssued = !manual,
                errorMessage = context.getString(R.string.server_audio_error_message),
            )
            return
        }
        // Fades music that was not playing at the request but started during the fetch.
        if (!musicPausedForStory.get() && mediaControllerManager.isPlaying.value) {
            musicAwaitingResume = true
            lastFadeMs = fadeOutBeforeStart(fadeSeconds)
            musicPausedForStory.set(true)
        }
        // A retry keeps the session's running watchdog, so only the first attempt starts one.
        if (!playbackRetry) scope.launch { runPlaybackWatchdog(session, fadeSeconds) }
        // Also passes how long resolving took, in milliseconds, measured from resolveStartedAt.
        playStoryAudio(
            response, audioUrl, ttsSpeed, session, lastFadeMs, System.currentTimeMillis() - resolveStartedAt,
            track, fadeSeconds, requestedTrack, playbackRetry, musicPausedForStory, manual,
        )
    }

    /** After the story: history entry, then feedback prompt and back to listening. */
    internal suspend fun completeStoryPlayback(response: StoryResponse, session: Int, requestedTrack: TrackInfo) {
        // Only an auto story marks the first auto story as completed; the flag is read before it
        // is cleared.
        if (!manualStoryInFlight) settingsDataStore.setFirstAutoStoryCompleted(true)
        manualStoryInFlight = false
        // History keeps requestedTrack's key, the voiced text and the narrator id set at
        // completion time.
        storyRepository.addHistoryEntry(
            requestedTrack.displayKey,
            response,
            StoryShareText.resolveVoicedText(response),
            settingsDataStore.storyNarrator.first().id,
        )
        StoryPlaybackCompletion(this, response, session, requestedTrack)()
    }

    internal suspend fun resumeMusicAfterStory(fadeSeconds: Float) {
        // The flag is cleared before resuming, so when completion, error and stop paths overlap
        // the music resumes at most once; a fade of 0 resumes at once.
        if (!musicAwaitingResume) return
        musicAwaitingResume = false
        if (fadeSeconds > 0f) mediaControllerManager.resumeMusicWithFade(fadeSeconds) else mediaControllerManager.resumeMusic()
    }

    internal suspend fun handleAudioPlaybackFailed(isManual: Boolean, fadeSeconds: Float) {
        // The music is resumed here first, so the failure call gets musicWasDucked false, and
        // media detection is refreshed afterwards.
        if (musicAwaitingResume) AudioFailureResumeLambda(this, fadeSeconds)()
        releaseStorySessionAfterFailure(
            musicWasDucked = false,
            mediaRequestWasIssued = !isManual,
            errorMessage = context.getString(R.string.error_story_playback_failed),
        )
        recoverMediaDetectionAfterStoryFailure()
    }

    /**
     * Ends a failed story: music ducked or asked to pause resumes (unless already resumed), the
     * error is shown, and an auto story whose request went out gives its trigger back.
     */
    internal suspend fun releaseStorySessionAfterFailure(
        musicWasDucked: Boolean,
        mediaRequestWasIssued: Boolean,
        errorMessage: String,
    ) {
        StoryLog.w("Story failed: $errorMessage")
        // Read before it is cleared below, because the rollback depends on it.
        val wasManual = manualStoryInFlight
        // Bumping the session makes the failed story's remaining work stale, such as the preview
        // animation.
        playbackSession++
        storyPlayer.stop()
        cancelGenerationPreview()
        generationInFlight = false
        manualStoryInFlight = false
        // mediaRequestWasIssued alone also resumes; if musicAwaitingResume is already false,
        // resumeMusicAfterStory does nothing.
        if (musicWasDucked || mediaRequestWasIssued) resumeMusicAfterStory(settingsDataStore.musicFadeSeconds.first())
        // Only an auto story whose request went out rolls back the trigger, and the rolled-back
        // count is saved.
        if (mediaRequestWasIssued && !wasManual) {
            triggerEngine.rollbackFailedStoryTrigger(settingsDataStore.everyNTracks.first())
            settingsDataStore.setTracksSinceLastStory(triggerEngine.currentTracksSinceLastStory())
        }
        refreshTracksUntilNext()
        _errorMessage.value = errorMessage
        // ERROR stays until recoverFromStoryError returns to LISTENING.
        _state.value = OrchestratorState.ERROR
        publishUiState()
        // Last, so a pending track is counted against the rolled-back trigger.
        flushPendingAutoTrackAfterSession("story failed")
    }

    internal fun recoverMediaDetectionAfterStoryFailure() {
        MediaNotificationListener.rescanActiveMusicNotifications()
        mediaControllerManager.refreshActiveController()
        mediaControllerManager.syncEffectiveNowPlaying()
    }

    internal fun recoverFromStoryError() {
        // Does nothing outside ERROR, so it cannot override a running session.
        if (_state.value != OrchestratorState.ERROR) return
        _state.value = OrchestratorState.LISTENING
        _errorMessage.value = null
        publishUiState()
    }

    /** Stops the story being fetched or played; the music comes back. */
    fun stopStory() {
        // With no session this does nothing.
        if (!isStorySessionActive()) return
        // Cancelling ends the fetch or fade coroutine; bumping the session below makes anything
        // else holding the old number stale.
        activeStoryJob?.cancel()
        val wasManual = manualStoryInFlight
        // Captured before clearing, so stopStoryAfterSession still knows whether the music needs
        // to come back.
        val musicWasDucked = musicAwaitingResume
        playbackSession++
        storyPlayer.stop()
        cancelGenerationPreview()
        generationInFlight = false
        manualStoryInFlight = false
        // Cleared here so a late resumeMusicAfterStory call does nothing; the music is left to
        // stopStoryAfterSession.
        musicAwaitingResume = false
        // A stop goes straight to LISTENING, not ERROR.
        _state.value = OrchestratorState.LISTENING
        publishUiState()
        scope.launch { stopStoryAfterSession(wasManual, musicWasDucked) }
    }

    /** Plays a history entry's kept audio again. */
    fun replayStory(entry: StoryHistoryEntry) {
        // Ignored during a session.
        if (isStorySessionActive()) return
        val audio = storyRepository.localAudioFile(entry.trackKey, entry.script)
        // Only a locally kept audio file can be replayed; without one, an error is shown and no
        // session starts.
        if (audio == null) {
            _errorMessage.value = context.getString(R.string.offline_replay_unavailable)
            return
        }
        // Counts as manual, and no generation flag is set; PREPARING_PLAYBACK alone marks the
        // session active.
        val session = ++playbackSession
        manualStoryInFlight = true
        _state.value = OrchestratorState.PREPARING_PLAYBACK
        publishUiState()
        activeStoryJob = scope.launch {
            val fadeSeconds = settingsDataStore.musicFadeSeconds.first()
            // Fades only if music is playing, and marks it for the resume callbacks.
            if (mediaControllerManager.isPlaying.value) {
                musicAwaitingResume = true
                fadeOutBeforeReplay(fadeSeconds)
            }
            if (!isSessionCurrent(session)) return@launch
            // A StoryResponse is rebuilt from the history entry, with the local file path as its
            // audio source.
            val response = StoryResponse(
                artist = entry.artist, title = entry.title, script = entry.script,
                ttsTranscript = entry.voicedText, audioUrl = audio.path,
            )
            storyPlayer.playStory(
                response, audio.path, 1f, true,
                onPlaybackStarted = {
                    _state.value = OrchestratorState.PLAYING_STORY
                    publishUiState()
                },
                onStoryComplete = {
                    scope.launch {
                        // Completion only resumes the music and returns to LISTENING: no history
                        // entry and no feedback prompt.
                        resumeMusicAfterReplayComplete(fadeSeconds)
                        manualStoryInFlight = false
                        _state.value = OrchestratorState.LISTENING
                        publishUiState()
                    }
                },
                onError = {
                    scope.launch {
                        // The music is resumed first, so the failure call passes musicWasDucked
                        // false and does not resume it again.
                        resumeMusicAfterReplayError(fadeSeconds)
                        releaseStorySessionAfterFailure(
                            musicWasDucked = false,
                            mediaRequestWasIssued = false,
                            errorMessage = context.getString(R.string.error_story_playback_failed),
                        )
                    }
                },
            )
        }
    }

    fun submitFeedback(vote: String) {
        val feedback = _pendingFeedback.value ?: return
        // Cleared before voting, so a second submit finds nothing and sends no second vote.
        _pendingFeedback.value = null
        scope.launch { storyRepository.voteStory(feedback.requestedTrackKey, feedback.script, vote) }
    }

    fun dismissFeedback() {
        _pendingFeedback.value = null
    }

    internal fun startGenerationPreview(text: String, session: Int, animate: Boolean) {
        // Cancels any earlier preview first so two animations never write previewText at once.
        previewJob?.cancel()
        if (!animate) {
            _previewText.value = text
            return
        }
        // One more word every 400 ms, stopping early if the session changes; a 10-word text shows
        // in full after 3.6 s.
        val words = text.split(' ')
        previewJob = scope.launch {
            for (count in 1..words.size) {
                if (!isSessionCurrent(session)) break
                _previewText.value = words.take(count).joinToString(" ")
                delay(PREVIEW_WORD_MS)
            }
        }
    }

    internal fun cancelGenerationPreview() {
        // Also clears the text so nothing partial stays visible.
        previewJob?.cancel()
        previewJob = null
        _previewText.value = null
    }

    /** Drops speech markup (SSML tags) and extra spaces from what the user reads. */
    internal fun normalizeUserFacingTranscript(text: String): String =
        text.replace(Regex("<[^>]+>"), " ").replace(Regex("\\s+"), " ").trim()

    private companion object {
        // Each story start hides the manual action for this long.
        const val MANUAL_COOLDOWN_MS = 20_000L
        /** About the pace of speech. */
        const val PREVIEW_WORD_MS = 400L
    }
}
