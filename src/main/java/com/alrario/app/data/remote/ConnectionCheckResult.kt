package com.alrario.app.data.remote

/**
 * Outcome of the settings connection test. llmOk is null when the LLM was not checked.
 */
data class ConnectionCheckResult(
    val llmOk: Boolean? = null,
    val llmMessage: String? = null,
    val backendOk: Boolean = false,
    val backendMessage: String? = null,
)
