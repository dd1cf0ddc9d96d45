package com.alrario.app.domain

/** What the settings screen shows of the offline pack: its phase and whether the audio cache is on. */
data class OfflinePackUiState(
    val phase: OfflinePackPhase = OfflinePackPhase.IDLE,
    val cacheEnabled: Boolean = false,
)
