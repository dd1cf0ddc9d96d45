package com.alrario.app.domain

/**
 * What the tier the backend reports ("free", "trial", "premium") unlocks. Premium and trial
 * unlock every setting; any other tier, or none, keeps the defaults.
 */
data class TierAccess(val tier: String?) {
    private val full = isPremiumLike(tier)
    val canManualMode: Boolean = full
    val canAdvancedTriggers: Boolean = full
    val canCustomizeListen: Boolean = full
    val canCustomizeFade: Boolean = full
    val canCustomizeEveryN: Boolean = full
    val canUseOfflineCache: Boolean = full

    companion object {
        fun isPremiumLike(tier: String?): Boolean =
            tier?.trim()?.lowercase() in setOf("premium", "trial")
    }
}
