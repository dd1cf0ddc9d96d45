package com.alrario.app.domain

import com.alrario.app.data.model.TrackInfo

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

internal class TrackCollector(
    private val lastEffectiveTrackKey: Ref.ObjectRef<String?>,
    private val orchestrator: StoryOrchestrator,
) : FlowCollector<TrackInfo?> {
    override suspend fun emit(track: TrackInfo?) {
        // An invalid track counts as no effective track but, unlike null, keeps the last key.
        val effectiveTrack = track?.takeIf { candidate -> candidate.isValid }
        val key = effectiveTrack?.displayKey
        when {
            effectiveTrack != null && key != null -> {
                // A new track always clears story errors; a repeated track only clears ERROR.
                if (key != lastEffectiveTrackKey.element) {
                    orchestrator.recoverFromStoryError()
                    lastEffectiveTrackKey.element = key
                } else if (orchestrator._state.value == OrchestratorState.ERROR) {
                    orchestrator.recoverFromStoryError()
                }
            }
            // Forgetting the key on null makes the same track count as new later.
            track == null -> lastEffectiveTrackKey.element = null
        }
        orchestrator.publishUiState()
    }
}
