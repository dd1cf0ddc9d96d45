package com.alrario.app.data.remote

/** Политики переключения языка в обе стороны. */
data class LanguageSwitchBundle(
    val toRu: LanguageSwitchPolicyResponse? = null,
    val toEn: LanguageSwitchPolicyResponse? = null
)
