package com.alrario.app.util

import android.content.Context
import com.alrario.app.domain.AppLanguage

/** Keeps the chosen language where it can be read synchronously before the first screen. */
object LocaleHelper {
    private const val PREFS = "locale_boot"
    private const val KEY_LANGUAGE = "app_language"

    fun persistLanguageForBoot(context: Context, language: AppLanguage) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_LANGUAGE, language.id).apply()
    }
}
