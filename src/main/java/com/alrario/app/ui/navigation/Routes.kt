/*
 * Holds the fixed string routes that navigation destinations are matched by.
 */
package com.alrario.app.ui.navigation

/**
 * Navigation route constants.
 */
object Routes {
    const val ONBOARDING = "onboarding"
    const val HOME = "home"
    const val ACCOUNT = "account"
    const val RADIO_MODE = "radio_mode"
    const val HISTORY = "history"
    const val ACCOUNT_LOGIN = "account_login"
    /**
     * This is the only route containing a slash, but it has no argument placeholders.
     */
    const val ACCOUNT_BILLING = "account/billing"
    const val FAQ = "faq"
    const val SETTINGS = "settings"
}
