/*
 * Language switch result; target, market and policy all default to null.
 */
package com.alrario.app.data.remote

data class LanguageSwitchResponse(
    val target: String? = null,
    val subscriptionMarket: String? = null,
    val policy: LanguageSwitchPolicyResponse? = null
)
