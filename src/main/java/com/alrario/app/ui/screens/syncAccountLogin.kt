/*
 * Syncs account data with the given backend, then dedupes story and listening history so that
 * synced entries are included.
 */
package com.alrario.app.ui.screens

import com.alrario.app.AlraRioApp

internal suspend fun syncAccountLogin(
    app: AlraRioApp,
    normalizedBackendUrl: String
) {
    app.syncAccountDataWithServer(normalizedBackendUrl)
    app.storyRepository.dedupeStoryHistory()
    app.scrobbleRepository.dedupeListeningHistory()
}
