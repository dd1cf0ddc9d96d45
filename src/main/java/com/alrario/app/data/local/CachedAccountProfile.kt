package com.alrario.app.data.local

/** The account profile as the settings store caches it. */
data class CachedAccountProfile(
    val email: String? = null,
    val telegramUsername: String? = null,
    val telegramId: Long? = null,
    val accountId: String? = null,
    val displayName: String? = null,
    val plan: String? = null,
    val trialUntil: Long? = null,
    val premiumUntil: Long? = null,
    val isLoggedIn: Boolean = false,
)
