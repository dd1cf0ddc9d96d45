/*
 * An extension on StoryRepository that writes the sync code through its settingsDataStore.
 */
package com.alrario.app.data.repository

internal suspend fun StoryRepository.saveSyncCodeAfterHistorySync(syncCode: String) {
    // Only the sync code is stored in settings here; no history is sent from this function.
    settingsDataStore.setSyncCode(syncCode)
}
