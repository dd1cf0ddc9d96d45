/*
 * Checks the story pipeline end to end on the running application. After the set number of counted
 * tracks, the orchestrator asks the BackendStandIn server for a story, fades the music out, plays
 * the story audio through Robolectric's ShadowMediaPlayer and restores the volume. AppHarness
 * starts the service and changes tracks. Each test first sets the backend URL, trigger period and
 * fade time, then reads the orchestrator's state flows, the music stream volume and the backend's
 * recorded requests.
 */
package com.alrario.app.domain

import android.content.Context
import android.media.AudioManager
import com.alrario.app.R
import com.alrario.app.backend.BackendStandIn
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class StoryTest : AppHarness() {
    /**
     * Created per test instance and closed in stopBackend. storyRequests records each story
     * request as a JSON object.
     */
    private val backend = BackendStandIn()
    /**
     * These are getters because app is only set once startApp has run.
     */
    private val audio get() = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val orchestrator get() = app.storyOrchestrator
    private val musicVolume get() = audio.getStreamVolume(AudioManager.STREAM_MUSIC)

    @Before
    fun pointAtBackend() {
        // With a story every 2 counted tracks, the first track leaves tracksUntilNext at 1 and the
        // second triggers a story.
        settings {
            setBackendUrl(backend.url)
            setTriggerEveryNTracks(2)
            setMusicFadeSeconds(0.5f)
        }
        // Volume 10 is the level the tests expect back once a story ends or fails.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0)
        storyAudioLasts(4_000)
    }

    @After
    fun stopBackend() = backend.close()

    /**
     * Every media source the story player opens reports a duration of ms and a 300 ms preparation
     * delay.
     */
    private fun storyAudioLasts(ms: Int) = ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(ms, 300) }

    @Test
    fun storyAfterNCountedTracksFadesMusicPlaysAndKeepsHistory() {
        startMonitoring("Queen", "Under Pressure")
        // Under Pressure is counted, leaving one track until the story.
        waitUntil { orchestrator.tracksUntilNext.value == 1 }
        play("Queen", "Radio Ga Ga")
        waitUntil { orchestrator.storyPlayer.state.value == StoryPlaybackState.PREPARING }
        // The music is already faded to zero while the story audio is still being prepared.
        assertEquals(0, musicVolume)
        waitUntil { orchestrator.state.value == OrchestratorState.PLAYING_STORY }
        // The story asks for transient audio focus, not permanent focus.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, shadowOf(audio).lastAudioFocusRequest.durationHint)
        // Only the triggering track is sent; Under Pressure never caused a request.
        assertEquals(listOf("Radio Ga Ga"), backend.storyRequests.map { it.get("title").asString })

        // After the 4 s story the orchestrator is listening again and the music volume is back at
        // 10.
        waitUntil { orchestrator.state.value == OrchestratorState.LISTENING && musicVolume == 10 }
        waitUntil { app.storyRepository.history.value.isNotEmpty() }
        assertEquals("Queen — Radio Ga Ga", app.storyRepository.history.value.single().trackKey)
        assertEquals("Radio Ga Ga", orchestrator.pendingFeedback.value?.title)
        // After a story the counter is reset to the full period of 2.
        assertEquals(2, orchestrator.tracksUntilNext.value)
    }

    @Test
    fun backendFailureResumesMusicAndShowsError() {
        // Binds a free port and closes it at once, so connecting to it is refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        settings { setBackendUrl("http://127.0.0.1:$closedPort") }
        startMonitoring("Queen", "Under Pressure")
        waitUntil { orchestrator.tracksUntilNext.value == 1 }
        play("Queen", "Radio Ga Ga")
        // Waits up to 30 s of real time for the failed request to end in ERROR.
        waitUntil(30_000) { orchestrator.state.value == OrchestratorState.ERROR }
        // A refused connection is reported with the network error text.
        assertEquals(app.getString(R.string.error_story_network), orchestrator.errorMessage.value)
        waitUntil { musicVolume == 10 }
        assertTrue(app.storyRepository.history.value.isEmpty())
        // The failed auto story gives its trigger back: the next counted track asks again.
        assertEquals(1, orchestrator.tracksUntilNext.value)

        // A backend that answers with an HTTP error is reachable: not a network failure.
        settings { setBackendUrl("${backend.url}/missing") }
        // Innuendo is the counted track the returned trigger was waiting for. It asks the backend
        // again, now at a path that answers with an HTTP error.
        play("Queen", "Innuendo")
        waitUntil { orchestrator.errorMessage.value == app.getString(R.string.error_story_fetch_failed) }
    }

    @Test
    fun storyWhoseFirstAudioFailsPlaysOnTheRetry() {
        // Counts the media sources the story player opens; the provider runs once per source.
        var sources = 0
        ShadowMediaPlayer.setMediaInfoProvider {
            // Only the first source gets an error 100 ms in, with what 1 and extra 0. Later
            // sources play normally.
            ShadowMediaPlayer.MediaInfo(4_000, 300).apply { if (sources++ == 0) scheduleErrorAtOffset(100, 1, 0) }
        }
        startMonitoring("Queen", "Under Pressure")
        waitUntil { orchestrator.tracksUntilNext.value == 1 }
        play("Queen", "Radio Ga Ga")
        waitUntil { app.storyRepository.history.value.isNotEmpty() }
        // Two sources means the story audio was opened, failed, and was opened once more.
        assertEquals(2, sources)
        assertNull(orchestrator.errorMessage.value)
    }

    @Test
    fun manualActionStartsStoryAndStopEndsIt() {
        // A 60 s story is still playing when the stop action is sent.
        storyAudioLasts(60_000)
        startMonitoring("Queen", "Under Pressure")
        val tell = app.getString(R.string.action_manual_story)
        waitUntil { monitorNotification()?.actions.orEmpty().any { it.title == tell } }
        // Sends the notification's manual story action, as a tap would.
        monitorNotification()!!.actions.first { it.title == tell }.actionIntent.send()
        waitUntil { orchestrator.state.value == OrchestratorState.PLAYING_STORY }

        val stop = app.getString(R.string.action_stop_story)
        waitUntil { monitorNotification()?.actions.orEmpty().any { it.title == stop } }
        monitorNotification()!!.actions.first { it.title == stop }.actionIntent.send()
        // Delivers any service start the stop action queued, so the service acts on it.
        runStartedService()
        waitUntil { orchestrator.state.value == OrchestratorState.LISTENING && musicVolume == 10 }
        // The stopped story leaves the player idle, keeps the monitor notification and stores no
        // history entry.
        assertEquals(StoryPlaybackState.IDLE, orchestrator.storyPlayer.state.value)
        assertNotNull(monitorNotification())
        assertTrue(app.storyRepository.history.value.isEmpty())
    }

    @Test
    fun parseOnlyModeScrobblesWithoutStories() {
        settings {
            // PARSE_ONLY with a story due every track: tracks are still scrobbled, but no story
            // request is made.
            setAppPowerMode(AppPowerMode.PARSE_ONLY)
            setTriggerEveryNTracks(1)
        }
        startMonitoring("Queen", "Under Pressure")
        play("Queen", "Radio Ga Ga")
        waitUntil { app.scrobbleRepository.history.value.any { it.title == "Radio Ga Ga" } }
        assertEquals(OrchestratorState.LISTENING, orchestrator.state.value)
        assertTrue(backend.storyRequests.isEmpty())
    }

    @Test
    fun narratorSavePausesAutoStories() {
        settings {
            setTriggerEveryNTracks(1)
            // Saves the last StoryNarrator entry. With stories due every track, no backend request
            // follows.
            setStoryNarrator(StoryNarrator.entries.last())
        }
        startMonitoring("Queen", "Under Pressure")
        play("Queen", "Radio Ga Ga")
        waitUntil { app.scrobbleRepository.history.value.any { it.title == "Radio Ga Ga" } }
        assertEquals(OrchestratorState.LISTENING, orchestrator.state.value)
        assertTrue(backend.storyRequests.isEmpty())
    }

    @Test
    fun artistTriggerAsksOnlyForTheChosenArtist() {
        settings {
            // Only Queen tracks count towards a story here, so the two ABBA tracks do not trigger
            // one.
            setTriggerMode(TriggerMode.SPECIFIC_ARTISTS)
            setSpecificArtists(setOf("Queen"))
        }
        startMonitoring("ABBA", "Waterloo")
        play("ABBA", "Mamma Mia")
        play("Queen", "Radio Ga Ga")
        waitUntil { orchestrator.state.value == OrchestratorState.PLAYING_STORY }
        // Only the Queen track reached the backend.
        assertEquals(listOf("Radio Ga Ga"), backend.storyRequests.map { it.get("title").asString })
    }
}
