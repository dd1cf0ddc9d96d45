package com.alrario.app.data.repository

internal suspend fun StoryRepository.scopePushSyncHistory(syncCode: String) {
    // Same effect as pushAllLocalHistoryToServer: it only writes the sync code to settings.
    settingsDataStore.setSyncCode(syncCode)
}
