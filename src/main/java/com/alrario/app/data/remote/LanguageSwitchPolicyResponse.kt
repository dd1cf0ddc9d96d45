/*
 * Switch policy; allowed defaults to true, the text fields to null.
 */
package com.alrario.app.data.remote

data class LanguageSwitchPolicyResponse(
    val allowed: Boolean = true,
    val reason: String? = null,
    val hintRu: String? = null,
    val hintEn: String? = null,
    val note: String? = null
)
