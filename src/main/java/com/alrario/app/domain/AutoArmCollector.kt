package com.alrario.app.domain

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector for the AutoArm stream (auto-arm policy). Re-arms the current
 * playing track on every armed value unless a story session is active; the
 * reason tells whether the policy just flipped from disarmed → armed.
 */
class AutoArmCollector(
    private val previousArmed: Ref.BooleanRef,
    private val monitor: MonitorLifecycle,
) : FlowCollector<AutoArmKey> {
    override suspend fun emit(value: AutoArmKey) {
        // The flag is updated before the early returns. A disarmed value therefore still resets
        // the edge, and the next armed value reads as a fresh flip.
        val becameArmed = value.armed && !previousArmed.element
        previousArmed.element = value.armed
        if (!value.armed) return
        if (monitor.storyOrchestrator.isStorySessionActive()) return
        val reason = if (becameArmed) "auto-arm ${value.trigger}" else "trigger→${value.trigger}"
        monitor.rearmCurrentPlayingTrack(reason, 4)
    }
}
