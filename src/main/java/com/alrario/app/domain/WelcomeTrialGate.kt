package com.alrario.app.domain

import com.alrario.app.AlraRioApp

/**
 * The first-run gate between sign-in and the radio-mode choice. It only records what the user
 * chose; the tier and trial stay whatever the backend grants.
 */
object WelcomeTrialGate {
    /** Signed in: the gate is passed and the story quota is re-read for the new account. */
    suspend fun completeAfterLogin(app: AlraRioApp) {
        app.settingsDataStore.setAccountLoginGateCompleted(true)
        runCatching { app.storyRepository.refreshQuota() }
    }

    /** Skipped: the gate is passed without an account. */
    suspend fun completeAfterSkip(app: AlraRioApp) {
        app.settingsDataStore.setAccountLoginGateCompleted(true)
    }

    /** Radio mode: stories come on their own at the trigger, with monitoring on. */
    suspend fun enableRadioStationMode(app: AlraRioApp) {
        app.settingsDataStore.setAutoPlayback(true)
        app.settingsDataStore.setAppPowerMode(AppPowerMode.ON)
    }

    /** Scrobbling only: the monitor keeps counting, stories only on request. */
    suspend fun enableScrobbleOnlyMode(app: AlraRioApp) {
        app.settingsDataStore.setAutoPlayback(false)
    }
}
