package com.alrario.app.media

import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.PlaybackState

/** Picks the media session whose track is music: not this app, not a messenger's voice message. */
object MediaSessionSelector {
    private const val OWN_PACKAGE = "com.alrario.app"

    /** Messengers whose sessions play voice messages, never music. */
    private val MESSENGER_PACKAGES = setOf(
        "org.telegram.messenger", "org.telegram.plus", "org.thunderdog.challegram",
        "com.whatsapp", "com.whatsapp.w4b", "com.viber.voip", "com.discord",
        "com.facebook.orca", "com.snapchat.android", "jp.naver.line.android",
    )

    fun isAllowedMusicPackage(packageName: String): Boolean =
        packageName.isNotBlank() && packageName != OWN_PACKAGE && packageName !in MESSENGER_PACKAGES

    fun isVoiceMessage(metadata: MediaMetadata?): Boolean {
        metadata ?: return false
        return listOf(
            MediaMetadata.METADATA_KEY_TITLE,
            MediaMetadata.METADATA_KEY_ARTIST,
            MediaMetadata.METADATA_KEY_ALBUM,
            MediaMetadata.METADATA_KEY_DISPLAY_TITLE,
        ).any { key -> metadata.getString(key)?.let(VoiceMessagePhrases::matchesVoiceLikeText) == true }
    }

    fun isPlaying(controller: MediaController): Boolean =
        controller.playbackState?.state == PlaybackState.STATE_PLAYING

    /** A playing allowed session first, else the first allowed one with metadata. */
    fun select(controllers: List<MediaController>): MediaController? {
        val allowed = controllers.filter { isAllowedMusicPackage(it.packageName) }
        return allowed.firstOrNull { isPlaying(it) } ?: allowed.firstOrNull { it.metadata != null }
    }
}
