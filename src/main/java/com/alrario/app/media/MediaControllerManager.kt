package com.alrario.app.media

import android.content.ComponentName
import android.content.Context
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.alrario.app.data.model.TrackInfo
import com.alrario.app.service.MediaNotificationListener
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Follows the music player apps' media sessions (listed through the notification listener's grant)
 * and publishes the track and play state of the one chosen by [MediaSessionSelector]. Also pauses
 * and resumes that player around a story, fading the music stream.
 */
class MediaControllerManager(private val context: Context) {
    private val sessionManager = context.getSystemService(Context.MEDIA_SESSION_SERVICE) as MediaSessionManager
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val listenerComponent = ComponentName(context, MediaNotificationListener::class.java)
    private val mainHandler = Handler(Looper.getMainLooper())

    private val _effectiveNowPlaying = MutableStateFlow<TrackInfo?>(null)
    val effectiveNowPlaying: StateFlow<TrackInfo?> = _effectiveNowPlaying.asStateFlow()
    private val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying.asStateFlow()
    private val _activePackage = MutableStateFlow("")
    val activePackage: StateFlow<String> = _activePackage.asStateFlow()

    private var started = false
    private var activeController: MediaController? = null
    /** The player paused for a story, resumed after it even if another session became active. */
    private var pausedController: MediaController? = null
    /** The music stream volume before a fade-out; the fade-in returns to it. */
    private var volumeBeforeFade: Int? = null
    /** Sessions seen in players' notifications, for when listing sessions is refused. */
    private var notificationTokens: List<MediaSession.Token> = emptyList()

    private val sessionsListener = MediaSessionManager.OnActiveSessionsChangedListener {
        refreshActiveController()
        syncEffectiveNowPlaying()
    }

    private val controllerCallback = object : MediaController.Callback() {
        override fun onMetadataChanged(metadata: MediaMetadata?) = syncEffectiveNowPlaying()
        override fun onPlaybackStateChanged(state: android.media.session.PlaybackState?) = syncEffectiveNowPlaying()
        override fun onSessionDestroyed() {
            refreshActiveController()
            syncEffectiveNowPlaying()
        }
    }

    fun start() {
        if (started) return
        started = true
        try {
            sessionManager.addOnActiveSessionsChangedListener(sessionsListener, listenerComponent, mainHandler)
        } catch (_: SecurityException) {
        }
        refreshActiveController()
        syncEffectiveNowPlaying()
    }

    fun stop() {
        started = false
        try {
            sessionManager.removeOnActiveSessionsChangedListener(sessionsListener)
        } catch (_: SecurityException) {
        }
        activeController?.unregisterCallback(controllerCallback)
        activeController = null
        syncEffectiveNowPlaying()
    }

    fun setNotificationSessions(tokens: List<MediaSession.Token>) {
        notificationTokens = tokens
    }

    private fun activeSessions(): List<MediaController> {
        val listed = try {
            sessionManager.getActiveSessions(listenerComponent)
        } catch (_: SecurityException) {
            emptyList()
        }
        val listedTokens = listed.map { it.sessionToken }
        return listed + notificationTokens.filter { it !in listedTokens }.map { MediaController(context, it) }
    }

    /** Re-chooses the session to follow and moves the callback onto it. */
    fun refreshActiveController() {
        if (!started) return
        val chosen = MediaSessionSelector.select(activeSessions())
        if (chosen?.sessionToken == activeController?.sessionToken) return
        activeController?.unregisterCallback(controllerCallback)
        activeController = chosen
        chosen?.registerCallback(controllerCallback, mainHandler)
    }

    /** Publishes the followed session's track, play state and package. */
    fun syncEffectiveNowPlaying() {
        val controller = activeController
        _activePackage.value = controller?.packageName.orEmpty()
        _isPlaying.value = controller != null && MediaSessionSelector.isPlaying(controller)
        _effectiveNowPlaying.value = controller?.let(::trackOf)
    }

    fun resolveNowPlayingTrack(): TrackInfo? {
        refreshActiveController()
        return activeController?.let(::trackOf)
    }

    /** Forgets the followed session once it is no longer among the active ones. */
    fun purgeStaleTracks() {
        val controller = activeController ?: return
        if (activeSessions().none { it.sessionToken == controller.sessionToken }) {
            controller.unregisterCallback(controllerCallback)
            activeController = null
            syncEffectiveNowPlaying()
        }
    }

    /** Null when there is no metadata or the session plays a voice message. */
    private fun trackOf(controller: MediaController): TrackInfo? {
        val metadata = controller.metadata ?: return null
        if (MediaSessionSelector.isVoiceMessage(metadata)) return null
        return TrackInfo(
            artist = (metadata.getString(MediaMetadata.METADATA_KEY_ARTIST)
                ?: metadata.getString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST)).orEmpty().trim(),
            title = (metadata.getString(MediaMetadata.METADATA_KEY_TITLE)
                ?: metadata.getString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE)).orEmpty().trim(),
            album = metadata.getString(MediaMetadata.METADATA_KEY_ALBUM),
            packageName = controller.packageName,
        )
    }

    fun currentStreamMusicVolume(): Int = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)

    private fun setStreamMusicVolume(volume: Int) =
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0)

    private suspend fun rampStreamVolume(from: Int, to: Int, fadeSeconds: Float) {
        val steps = (fadeSeconds * 10).toInt()
        for (step in 1..steps) {
            delay(100L)
            setStreamMusicVolume(from + (to - from) * step / steps)
        }
        setStreamMusicVolume(to)
    }

    /** Fades the music stream to silence, pauses the player and returns the milliseconds it took. */
    suspend fun fadeOutAndPause(fadeSeconds: Float): Long {
        val startedAt = SystemClock.uptimeMillis()
        val controller = activeController ?: return 0L
        val volume = currentStreamMusicVolume()
        volumeBeforeFade = volume
        pausedController = controller
        rampStreamVolume(volume, 0, fadeSeconds)
        controller.transportControls.pause()
        return SystemClock.uptimeMillis() - startedAt
    }

    /** The story plays on the music stream, so its volume comes back while the player stays paused. */
    fun restoreStreamVolumeForStoryPlayback() {
        volumeBeforeFade?.let(::setStreamMusicVolume)
    }

    fun resumeMusic() {
        volumeBeforeFade?.let(::setStreamMusicVolume)
        volumeBeforeFade = null
        (pausedController ?: activeController)?.transportControls?.play()
        pausedController = null
    }

    suspend fun resumeMusicWithFade(fadeSeconds: Float) {
        val target = volumeBeforeFade ?: currentStreamMusicVolume()
        val controller = pausedController ?: activeController
        volumeBeforeFade = null
        pausedController = null
        setStreamMusicVolume(0)
        controller?.transportControls?.play()
        rampStreamVolume(0, target, fadeSeconds)
    }
}
