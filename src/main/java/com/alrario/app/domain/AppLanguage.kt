/*
 * Maps a stored language id to a language choice, resolves SYSTEM against the device locale, and
 * turns the resolved language into the code sent to the backend.
 */
package com.alrario.app.domain

import java.util.Locale

/** App UI and story language; SYSTEM follows the device locale. */
enum class AppLanguage(val id: String, val tag: String?) {
    /**
     * SYSTEM has no tag because its language is only known when resolve runs.
     */
    SYSTEM("system", null),
    RU("ru", "ru"),
    EN("en", "en"),
    ;

    /** SYSTEM resolves to Russian on a Russian device, to English otherwise. */
    fun resolve(deviceLanguage: String = Locale.getDefault().language): ResolvedAppLanguage = when (this) {
        RU -> ResolvedAppLanguage.RU
        EN -> ResolvedAppLanguage.EN
        // Only the language part of the locale is compared, ignoring case, so any language other
        // than Russian gives English.
        SYSTEM -> if (deviceLanguage.equals("ru", ignoreCase = true)) ResolvedAppLanguage.RU else ResolvedAppLanguage.EN
    }

    companion object {
        /** Unknown or missing ids give SYSTEM. */
        fun fromId(id: String?): AppLanguage = entries.firstOrNull { it.id == id } ?: SYSTEM
    }
}

/** The concrete language a SYSTEM choice resolves to. */
enum class ResolvedAppLanguage { RU, EN }

/** Language code the backend expects. */
fun ResolvedAppLanguage.toApiCode(): String = name.lowercase()
