package com.alrario.app.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.PreferencesFactory
import androidx.datastore.preferences.preferencesDataStore
import com.alrario.app.util.StoryLog

internal val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "music_story_settings",
    corruptionHandler =
        ReplaceFileCorruptionHandler {
            StoryLog.w("Settings DataStore corrupted — resetting to defaults")
            // Replacing the corrupt file with empty preferences makes every key read as its
            // default instead of failing the read.
            PreferencesFactory.createEmpty()
        },
)
