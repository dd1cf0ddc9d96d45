package com.alrario.app.domain

import android.net.Uri
import com.alrario.app.data.model.StoryResponse

/** The texts a shared story is made of. */
object StoryShareText {
    /** The backend the landing page lives on; the app keeps it current from the settings. */
    @Volatile
    var backendBaseUrl: String = ""

    /** What the voice said: the TTS transcript when there is one, else the script. */
    fun resolveVoicedText(response: StoryResponse): String =
        response.ttsTranscript?.takeIf { it.isNotBlank() } ?: response.script

    fun factLandingUrl(artist: String, title: String): String =
        Uri.parse(backendBaseUrl.trim().trimEnd('/') + "/fact").buildUpon()
            .appendQueryParameter("artist", artist)
            .appendQueryParameter("title", title)
            .build()
            .toString()

    fun plainShareMessage(artist: String, title: String, voicedText: String, landingUrl: String): String =
        "$artist — $title\n\n$voicedText\n\n$landingUrl"

    /** A stable seed per story, so one story always gets the same card design. */
    fun cardVariantSeed(trackKey: String, playedAt: Long): Int =
        (trackKey.hashCode() * 31 + playedAt.hashCode()) and Int.MAX_VALUE
}
