/*
 * Nests playing, pkg and state in a Triple, then pairs it with mode.
 */
package com.alrario.app.domain

internal fun combinePlaybackState(
    playing: Boolean,
    pkg: String,
    state: OrchestratorState,
    mode: AppPowerMode,
): Pair<Triple<Boolean, String, OrchestratorState>, AppPowerMode> =
    Triple(playing, pkg, state) to mode
