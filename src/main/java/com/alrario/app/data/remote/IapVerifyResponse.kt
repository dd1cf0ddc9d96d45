/*
 * Verification result; every field defaults to null, so any subset may be present.
 */
package com.alrario.app.data.remote

data class IapVerifyResponse(
    val ok: Boolean? = null,
    val tier: String? = null,
    val subscriptionMarket: String? = null,
    val hint: String? = null,
    val error: String? = null,
    val code: String? = null,
    val entitlement: BillingEntitlementResponse? = null
)
