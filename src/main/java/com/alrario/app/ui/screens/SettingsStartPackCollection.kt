/*
 * Suspends while telling the app's offline pack repository to start collecting.
 */
package com.alrario.app.ui.screens

import com.alrario.app.AlraRioApp

internal suspend fun startPackCollection(app: AlraRioApp) {
    app.offlinePackRepository.startCollecting()
}
