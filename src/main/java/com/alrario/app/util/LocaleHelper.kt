/*
 * Stores the chosen language id in a small private preferences file, so wrap can read it
 * synchronously whenever a context is built. A language saved with persistLanguageForBoot only
 * affects contexts wrapped after that.
 */
package com.alrario.app.util

import android.content.Context
import android.content.res.Configuration
import com.alrario.app.domain.AppLanguage
import java.util.Locale

/** Keeps the chosen language where it can be read synchronously before the first screen. */
object LocaleHelper {
    private const val PREFS = "locale_boot"
    private const val KEY_LANGUAGE = "app_language"

    fun persistLanguageForBoot(context: Context, language: AppLanguage) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_LANGUAGE, language.id).apply()
    }

    /** [base] in the language [persistLanguageForBoot] kept; "system" keeps the device's. */
    fun wrap(base: Context): Context {
        val id = base.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_LANGUAGE, null)
        // A missing id still goes through AppLanguage.fromId. A null tag means base is returned
        // untouched.
        val tag = AppLanguage.fromId(id).tag ?: return base
        // The configuration is copied, so base keeps its own locale.
        val config = Configuration(base.resources.configuration).apply { setLocale(Locale.forLanguageTag(tag)) }
        return base.createConfigurationContext(config)
    }
}
