/*
 * Runs the whole application under Robolectric and checks its media monitoring end to end. A
 * MediaSession controller acts as the music app, and the monitor service is created, started and
 * destroyed by hand from the intents the app queues. AppHarness holds what one test shares: the
 * application, one cached player controller and the live service controller. Tests call play to
 * change the track, call runStartedService after the app asks for a start, and use waitUntil to
 * pump the main looper until the notification, dwell track or scrobble history shows the change.
 */
package com.alrario.app.domain

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Looper
import com.alrario.app.AlraRioApp
import com.alrario.app.data.local.SettingsDataStore
import com.alrario.app.service.MediaMonitorService
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaSessionManager

/** Drives the app as AlraRioApp builds it, with another app's media session as the music source. */
abstract class AppHarness {
    /**
     * Set in startApp before every test. Subclasses reach the app's repositories, orchestrator and
     * settings through it.
     */
    lateinit var app: AlraRioApp
    /**
     * Created on the first play and reused afterwards, so every later track arrives as a metadata
     * change on the same session.
     */
    private var player: MediaController? = null
    /**
     * Null until runStartedService delivers the first start. The After hook and runStoppedService
     * destroy it.
     */
    private var service: ServiceController<MediaMonitorService>? = null

    @Before
    fun startApp() {
        app = RuntimeEnvironment.getApplication() as AlraRioApp
        // Granted up front so the service can post its notification, which several tests read
        // back.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Every test starts with track listen counting off. Tests that need it switch it back on.
        settings { setCountTrackListenEnabled(false) }
    }

    @After
    fun stopService() {
        // Destroys any service the test left running, so it does not outlive the test.
        service?.destroy()
    }

    /** Edits the settings off the main thread, which keeps running meanwhile. */
    fun settings(block: suspend SettingsDataStore.() -> Unit) {
        // The edit runs on the IO dispatcher while this thread keeps idling the main looper in
        // waitUntil. Anything the edit or the app's collectors need from the main thread therefore
        // still runs.
        val edit = CoroutineScope(Dispatchers.IO).launch { app.settingsDataStore.block() }
        waitUntil { edit.isCompleted }
    }

    /** Lets the main looper and real time pass until [done] holds. */
    fun waitUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
        // The timeout is real time, but each pass moves the main looper's clock 100 ms and sleeps
        // only 5 ms. App timers therefore run far ahead of the wall clock: a 6 s delay in the app
        // passes after about 60 passes.
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            // Fails with "timed out" once timeoutMs of real time has gone, instead of looping
            // forever.
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // The short sleep gives background threads, such as IO edits and network calls, time
            // to progress between passes.
            Thread.sleep(5)
        }
    }

    /** The player app plays [title] by [artist]. */
    fun play(artist: String, title: String, playing: Boolean = true, pkg: String = "com.example.player") {
        // The package name is set only when the controller is first created. A later call with a
        // different pkg keeps the first one.
        val controller = player ?: MediaSession(app, "player").controller.also { c ->
            shadowOf(c).setPackageName(pkg)
            player = c
        }
        // With playing false the state is STATE_PAUSED; either way the position is 0 and the speed
        // is 1.
        shadowOf(controller).setPlaybackState(
            PlaybackState.Builder()
                .setState(if (playing) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED, 0L, 1f)
                .build(),
        )
        // Fires the controller's metadata callbacks with only artist and title, the two fields
        // these tests vary.
        shadowOf(controller).executeOnMetadataChanged(
            MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
                .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                .build(),
        )
        val sessions = app.getSystemService(Context.MEDIA_SESSION_SERVICE) as MediaSessionManager
        // Registers the controller as an active session only once. Later plays find it already
        // listed and skip adding it, so it never appears twice.
        if (sessions.getActiveSessions(null).isEmpty()) Shadow.extract<ShadowMediaSessionManager>(sessions).addController(controller)
    }

    /** Delivers the service starts the app asked for, as the system would. */
    fun runStartedService() {
        // Loops until no started service is pending, so starts queued while one is being handled
        // are delivered too.
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            // The first intent builds and creates the service with start id 1. Later intents reuse
            // the live controller and call onStartCommand again with id 2, without creating the
            // service again.
            service = service?.withIntent(intent)?.startCommand(0, 2)
                ?: Robolectric.buildService(MediaMonitorService::class.java, intent).create().startCommand(0, 1)
        }
    }

    /** Delivers the stop the app asks for, once it has, as the system would: the service is destroyed. */
    fun runStoppedService() {
        // Waits until the app requests the stop, then destroys the service. It also drops the
        // controller so a later runStartedService builds a fresh one.
        waitUntil { shadowOf(app).nextStoppedService != null }
        service?.destroy()
        service = null
    }

    fun startMonitoring(artist: String, title: String) {
        // The app's start-up re-arm gives up on finding no music before the player starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        play(artist, title)
        // The app asks for the service in reaction to the playing session. Waiting for that
        // request keeps runStartedService from returning with nothing delivered.
        waitUntil { shadowOf(app).peekNextStartedService() != null }
        runStartedService()
        waitUntil { app.monitorLifecycle.dwellTrack != null }
    }

    /**
     * Null while no notification is posted under NOTIFICATION_ID; the power-off test relies on
     * this.
     */
    fun monitorNotification(): Notification? =
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .getNotification(MediaMonitorService.NOTIFICATION_ID)

    /**
     * Reads the notification's title extra, which the tests compare with the "Artist — Title" key.
     */
    fun Notification.title() = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()
}

/**
 * Robolectric gives each test a fresh AlraRioApp, so state set in one test does not reach the
 * next.
 */
@RunWith(RobolectricTestRunner::class)
class MonitoringTest : AppHarness() {
    @Test
    fun trackChangeReachesNotificationDwellAndScrobble() {
        // Starts playing without the three-second idle that startMonitoring does first, so the
        // first play drives the service start.
        play("Queen", "Bohemian Rhapsody")
        waitUntil { shadowOf(app).peekNextStartedService() != null }
        runStartedService()
        waitUntil { monitorNotification()?.title() == "Queen — Bohemian Rhapsody" }
        // The service's own start posts the playing track too, before the dwell may be set.
        waitUntil { app.monitorLifecycle.dwellTrack?.displayKey == "Queen — Bohemian Rhapsody" }

        // Maps the scrobble history to track keys, read again on every call.
        val heard = { app.scrobbleRepository.history.value.map { it.trackKey } }
        // The first track's scrobble lands before the track changes. The later count can then show
        // that the remastered title added none.
        waitUntil { heard() == listOf("Queen — Bohemian Rhapsody") }
        // Both calls run back to back without pumping the looper, so the app gets the remastered
        // title and the new track in quick succession.
        play("Queen", "Bohemian Rhapsody (Remastered 2011)")
        play("Queen", "Under Pressure")
        waitUntil { monitorNotification()?.title() == "Queen — Under Pressure" }
        waitUntil { app.monitorLifecycle.dwellTrack?.displayKey == "Queen — Under Pressure" }
        // The remastered title is the same song: it is neither a new dwell nor a second scrobble.
        assertEquals(1, heard().count { it.startsWith("Queen — Bohemian Rhapsody") })
    }

    @Test
    fun trackHeardSixSecondsThenChangedIsScrobbled() {
        settings { setCountTrackListenEnabled(true) }
        startMonitoring("Queen", "Under Pressure")
        // Heard 6 s: past the 5 s scrobble, short of the 10 s listen count.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        // The track change ends the Under Pressure listen, and the wait below looks for its
        // scrobble after it.
        play("Queen", "Radio Ga Ga")
        waitUntil { app.scrobbleRepository.history.value.any { it.title == "Under Pressure" } }
    }

    @Test
    fun voiceMessageIsNotATrack() {
        // The session plays, so isPlaying turns true, but the title is not taken as a track.
        // Nothing is now playing and no dwell starts.
        play("Anna", "Voice message (0:12)", pkg = "com.example.player")
        waitUntil { app.mediaControllerManager.isPlaying.value }
        assertNull(app.mediaControllerManager.effectiveNowPlaying.value)
        assertNull(app.monitorLifecycle.dwellTrack)
    }

    @Test
    fun powerModeOffStopsMonitoring() {
        startMonitoring("Queen", "Under Pressure")

        // OFF is written off the main thread while the looper keeps running, so the app's settings
        // collectors see it.
        settings { setAppPowerMode(AppPowerMode.OFF) }
        waitUntil { app.mediaControllerManager.effectiveNowPlaying.value == null }
        assertFalse(app.mediaControllerManager.isPlaying.value)
        // The stop follows clearing now-playing, once the app's scope has read the mode back.
        runStoppedService()
        assertNull(monitorNotification())
        // A new track after the stop must not bring monitoring back: one second later there is
        // still no dwell track.
        play("Queen", "Radio Ga Ga")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertNull(app.monitorLifecycle.dwellTrack)
    }
}
