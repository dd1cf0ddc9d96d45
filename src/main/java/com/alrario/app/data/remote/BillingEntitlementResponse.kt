/*
 * Holds a billing entitlement's plan, premium and trial end values, renewal, saved-card and
 * payment details.
 */
package com.alrario.app.data.remote

/**
 * Every field is nullable and defaults to null, so an instance can carry only the values that are
 * known.
 */
data class BillingEntitlementResponse(
    val plan: String? = null,
    val premiumUntil: Long? = null,
    val trialUntil: Long? = null,
    val autoRenew: Boolean? = null,
    val cardSaved: Boolean? = null,
    val subscriptionPlan: String? = null,
    val nextPaymentAt: Long? = null,
    val subscriptionMarket: String? = null,
    val billingProvider: String? = null,
)
