/*
 * Strips decorations in a fixed order: brackets, then dash suffixes, then featuring credits,
 * before collapsing spaces and lowercasing. matchKey joins the cleaned artist and title with '|'.
 */
package com.alrario.app.util

import com.alrario.app.data.model.TrackInfo

/**
 * Reduces a track to the key two sightings of one song share, whatever the player adds to the
 * title ("(Remastered 2011)", "[Official Video]", "- Live", "feat. X").
 */
object TrackTitleNormalizer {
    private val bracketed = Regex("\\s*[(\\[][^)\\]]*[)\\]]")
    /**
     * Needs spaces around the dash and a keyword after it. "Song - Live at Home" becomes "Song",
     * while "Song - Intro" stays as it is.
     */
    private val suffix = Regex("\\s+[-–—]\\s+.*(remaster|live|version|edit|mix|mono|stereo).*$", RegexOption.IGNORE_CASE)
    private val featuring = Regex("\\s+(feat\\.?|ft\\.?|featuring)\\s+.*$", RegexOption.IGNORE_CASE)
    private val spaces = Regex("\\s+")

    fun normalizeTitle(title: String): String =
        title.replace(bracketed, "").replace(suffix, "").replace(featuring, "")
            .replace(spaces, " ").trim().lowercase()

    /**
     * Only featuring credits and spacing are cleaned from the artist. "Nina feat. Ann" with "night
     * song (Live)" gives "nina|night song".
     */
    fun matchKey(track: TrackInfo): String =
        "${track.artist.replace(featuring, "").replace(spaces, " ").trim().lowercase()}|${normalizeTitle(track.title)}"
}
