/*
 * Models a billing status reply; every field is nullable and defaults to null, so a constructor
 * call may omit any of them.
 */
package com.alrario.app.data.remote

/**
 * As a data class, equals, hashCode, copy and toString cover all eleven properties, and an omitted
 * field equals an explicit null.
 */
data class BillingStatusResponse(
    val tier: String? = null,
    val premium: Boolean? = null,
    val entitlement: BillingEntitlementResponse? = null,
    val subscriptionMarket: String? = null,
    val billingChannel: String? = null,
    val languageSwitch: LanguageSwitchBundle? = null,
    val yookassaConfigured: Boolean? = null,
    val premiumTtsProvider: String? = null,
    val devTierSwitchEnabled: Boolean? = null,
    val devTierOverride: String? = null,
    val hint: String? = null,
)
