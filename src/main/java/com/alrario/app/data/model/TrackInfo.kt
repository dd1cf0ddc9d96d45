package com.alrario.app.data.model

/** The track a player app is playing, as its media session reports it. */
data class TrackInfo(
    val artist: String,
    val title: String,
    val album: String? = null,
    val packageName: String = "",
) {
    /** "Artist — Title"; the key stories, history and audio are stored under. */
    val displayKey: String
        get() = "$artist — $title"

    /** A track needs both an artist and a title to get a story. */
    val isValid: Boolean
        get() = artist.isNotBlank() && title.isNotBlank()
}
