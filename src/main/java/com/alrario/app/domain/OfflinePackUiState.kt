package com.alrario.app.domain

/** What the settings screen shows of the offline pack: its phase and [done] of [total] steps. */
data class OfflinePackUiState(
    val phase: OfflinePackPhase = OfflinePackPhase.IDLE,
    val done: Int = 0,
    val total: Int = 0,
)
