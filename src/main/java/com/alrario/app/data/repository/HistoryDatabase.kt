/*
 * Opens the on-device SQLite file with two tables. StoryRepository writes story_history and also
 * votes on and dedupes its rows; ScrobbleRepository fills listening_history. Both tables use
 * autoincrement ids and millisecond timestamps. Only server id, voiced text, angle, narrator, seed
 * scope, vote and album may be null.
 */
package com.alrario.app.data.repository

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** The story history and the listening history (scrobbles), on the device. */
class HistoryDatabase(context: Context) : SQLiteOpenHelper(context, "history.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE story_history (id INTEGER PRIMARY KEY AUTOINCREMENT, server_id TEXT, " +
                "track_key TEXT NOT NULL, artist TEXT NOT NULL, title TEXT NOT NULL, script TEXT NOT NULL, " +
                "voiced_text TEXT, angle TEXT, story_narrator TEXT, seed_scope TEXT, played_at INTEGER NOT NULL, vote TEXT)",
        )
        db.execSQL(
            "CREATE TABLE listening_history (id INTEGER PRIMARY KEY AUTOINCREMENT, track_key TEXT NOT NULL, " +
                "artist TEXT NOT NULL, title TEXT NOT NULL, album TEXT, package_name TEXT NOT NULL, " +
                "listened_at INTEGER NOT NULL)",
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
}
