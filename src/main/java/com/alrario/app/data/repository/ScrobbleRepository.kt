/*
 * Writes each heard track as a row of listening_history and mirrors the whole table, newest first,
 * into a StateFlow. Every writer runs its SQL on the IO dispatcher and then calls reload, so the
 * flow matches the table after each change. The flow stays empty until reload first runs.
 */
package com.alrario.app.data.repository

import android.content.ContentValues
import com.alrario.app.data.model.TrackInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/** One heard track in the listening history. */
data class ListeningEntry(
    val id: Long,
    val trackKey: String,
    val artist: String,
    val title: String,
    val album: String?,
    val packageName: String,
    val listenedAt: Long,
)

/** The listening history: every track heard long enough, newest first. */
class ScrobbleRepository(private val db: HistoryDatabase) {
    private val _history = MutableStateFlow<List<ListeningEntry>>(emptyList())
    val history: StateFlow<List<ListeningEntry>> = _history.asStateFlow()

    /**
     * The time stored is the moment this runs, not when playback began.
     */
    suspend fun scrobble(track: TrackInfo) = withContext(Dispatchers.IO) {
        db.writableDatabase.insert(
            "listening_history",
            null,
            ContentValues().apply {
                put("track_key", track.displayKey)
                put("artist", track.artist)
                put("title", track.title)
                put("album", track.album)
                put("package_name", track.packageName)
                put("listened_at", System.currentTimeMillis())
            },
        )
        reload()
    }

    /** Drops rows that repeat the previous row's track within a minute (a sync or a double report). */
    suspend fun dedupeListeningHistory() = withContext(Dispatchers.IO) {
        // A row is deleted when some row with a lower id has the same track key and was heard 0 to
        // 60 s earlier. For plays at 0 s and 40 s the second row goes, but plays at 0 s and 90 s
        // both stay.
        db.writableDatabase.execSQL(
            "DELETE FROM listening_history WHERE EXISTS (SELECT 1 FROM listening_history o " +
                "WHERE o.track_key = listening_history.track_key AND o.id < listening_history.id " +
                "AND listening_history.listened_at - o.listened_at BETWEEN 0 AND ?)",
            arrayOf(60_000L),
        )
        reload()
    }

    /**
     * The cursor is walked once, and its seven columns map in order onto ListeningEntry; album may
     * come back null.
     */
    suspend fun reload() = withContext(Dispatchers.IO) {
        _history.value = db.readableDatabase.rawQuery(
            "SELECT id, track_key, artist, title, album, package_name, listened_at " +
                "FROM listening_history ORDER BY listened_at DESC",
            null,
        ).use { c ->
            generateSequence { if (c.moveToNext()) c else null }.map {
                ListeningEntry(
                    it.getLong(0), it.getString(1), it.getString(2), it.getString(3),
                    it.getString(4), it.getString(5), it.getLong(6),
                )
            }.toList()
        }
    }
}
