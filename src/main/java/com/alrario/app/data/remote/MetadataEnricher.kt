/*
 * Fetches a track's album, genres and year from the backend URL currently stored in settings,
 * through ApiClient's backend selection and token handling; enrichInternal reads that URL anew on
 * each call.
 */
package com.alrario.app.data.remote

import com.alrario.app.data.local.SettingsDataStore
import kotlinx.coroutines.flow.first

/** What the backend knows about a track beyond its artist and title. */
data class TrackMetadata(
    val artist: String = "",
    val title: String = "",
    val album: String? = null,
    val genres: List<String> = emptyList(),
    val year: Int? = null,
)

/** Looks tracks up on the configured backend; [MetadataCache] keeps the answers. */
class MetadataEnricher(
    private val settings: SettingsDataStore,
    private val apiClient: ApiClient,
) {
    internal suspend fun enrichInternal(artist: String, title: String): TrackMetadata =
        apiClient.fetchTrackMetadata(settings.backendUrl.first(), artist, title)
}
