/*
 * Suspends while asking the app's offline pack repository to cancel its pack.
 */
package com.alrario.app.ui.screens

import com.alrario.app.AlraRioApp

internal suspend fun cancelPackCollection(app: AlraRioApp) {
    app.offlinePackRepository.cancelPack()
}
