/*
 * An extension on StoryRepository that writes the given sync code through its settingsDataStore
 * property.
 */
package com.alrario.app.data.repository

internal suspend fun StoryRepository.saveSyncCodeAfterSettingsSync(syncCode: String) {
    // Same effect as saveSyncCodeAfterHistorySync: it only writes the sync code to settings.
    settingsDataStore.setSyncCode(syncCode)
}
