/*
 * Flattens its arguments into one info line, such as "[h1/r2] Loc: msg {k=v}", written under
 * StoryLog's tag.
 */
package com.alrario.app.util

/** Structured debug line: a hypothesis tag, where it was logged, a message and its data. */
object AgentDebugLog {
    fun log(hypothesis: String, location: String, message: String, data: Map<String, Any?>, runId: String) {
        StoryLog.i("[$hypothesis/$runId] $location: $message $data")
    }
}
