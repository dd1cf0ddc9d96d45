/*
 * Calls the backend's auth and account endpoints through ApiClient and turns the replies into
 * results the UI can show. E-mail and Telegram sign-ins share one private login path. It posts the
 * credentials and, when the reply carries a profile, saves the returned token through
 * BackendAuthManager before reporting success. Config and profile reads turn any failure into null
 * and log a warning, while code requests and logins map backend HTTP refusals to an error result.
 * Every call takes its base URL from the caller.
 */
package com.alrario.app.data.remote

import android.content.Context
import com.alrario.app.R
import com.alrario.app.data.local.CachedAccountProfile
import com.alrario.app.util.StoryLog
import org.json.JSONObject

/**
 * Account sign-in (e-mail code or Telegram) and the signed-in profile. A login replaces the
 * install's access token with the account's.
 */
class AccountAuthManager(
    private val apiClient: ApiClient,
    private val backendAuthManager: BackendAuthManager,
) {
    /** Which sign-in ways the backend offers; the OAuth fields are null when it has none. */
    data class AuthConfig(
        val emailEnabled: Boolean = true,
        val telegramEnabled: Boolean = false,
        val telegramWidgetEnabled: Boolean = false,
        val telegramBotUsername: String = "",
        val telegramOAuthClientId: String? = null,
        val telegramOAuthAuthorizeUrl: String? = null,
        val telegramOAuthRedirectUri: String? = null,
    ) {
        /**
         * Telegram must be enabled, and there must also be either a usable widget (enabled with a
         * non-blank bot name) or an OAuth client id. For example, enabled with the widget off and
         * client id "abc" gives true, while enabled with the widget on, a blank bot name and no
         * client id gives false.
         */
        val showsTelegramLogin: Boolean
            get() = telegramEnabled &&
                ((telegramWidgetEnabled && telegramBotUsername.isNotBlank()) || !telegramOAuthClientId.isNullOrBlank())
    }

    /**
     * The profile as the backend sends it. toCached always marks the copy as logged in, since it
     * is built only from a profile that was returned.
     */
    data class AccountProfile(
        val accountId: String? = null,
        val email: String? = null,
        val displayName: String? = null,
        val telegramUsername: String? = null,
        val telegramId: Long? = null,
        val plan: String? = null,
        val trialUntil: Long? = null,
        val premiumUntil: Long? = null,
    ) {
        fun toCached() = CachedAccountProfile(
            accountId = accountId,
            email = email,
            displayName = displayName,
            telegramUsername = telegramUsername,
            telegramId = telegramId,
            plan = plan,
            trialUntil = trialUntil,
            premiumUntil = premiumUntil,
            isLoggedIn = true,
        )
    }

    /** A profile on success, else the reason (the backend's, or a generic one). */
    data class AccountLoginResult(val profile: AccountProfile?, val error: String?)

    /** The code went out unless [error] is set; a new one may be asked after [resendInSeconds]. */
    data class EmailCodeResult(val sent: Boolean = false, val error: String? = null, val resendInSeconds: Int = 0)

    /**
     * A reply with no profile counts as a failed login in login, whatever token it carries.
     */
    private data class LoginReply(
        val accessToken: String? = null,
        val expiresAt: Long? = null,
        val profile: AccountProfile? = null,
    )

    /** Null when the backend can't be asked; the caller keeps its defaults. */
    suspend fun fetchConfig(baseUrl: String): AuthConfig? = runCatching {
        /**
         * A plain GET with no body; any exception, not just HTTP refusals, ends in the null
         * result.
         */
        apiClient.send(baseUrl, "GET", "/api/auth/config", null, AuthConfig::class.java)
    }.onFailure { StoryLog.w("auth config failed: ${it.message}") }.getOrNull()

    /** Asks the backend to mail a login code to [email]; [register] when it makes a new account. */
    suspend fun requestEmailCode(baseUrl: String, email: String, register: Boolean): EmailCodeResult = try {
        // The email is trimmed before sending, and register goes through unchanged.
        apiClient.send(
            baseUrl,
            "POST",
            "/api/auth/email/code",
            mapOf("email" to email.trim(), "register" to register),
            EmailCodeResult::class.java,
        )
    } catch (e: BackendHttpException) {
        // Only backend HTTP errors become an error result; any other exception from send
        // propagates to the caller.
        EmailCodeResult(error = e.message)
    }

    /**
     * Both the email and the code are trimmed, so a pasted " 123456 " is sent as "123456".
     */
    suspend fun verifyEmailLogin(baseUrl: String, email: String, code: String, context: Context): AccountLoginResult =
        login(baseUrl, "/api/auth/email/verify", mapOf("email" to email.trim(), "code" to code.trim()), context)

    /** Signs in with the Telegram login widget's payload, passed on as it is. */
    suspend fun linkTelegram(baseUrl: String, payload: JSONObject, context: Context): AccountLoginResult =
        login(baseUrl, "/api/auth/telegram", payload.toString(), context)

    /** Exchanges a Telegram OAuth code and its PKCE verifier. */
    suspend fun linkTelegramOAuth(
        baseUrl: String,
        code: String,
        verifier: String,
        redirectUri: String,
        context: Context,
    ): AccountLoginResult = login(
        baseUrl,
        "/api/auth/telegram/oauth",
        mapOf("code" to code, "codeVerifier" to verifier, "redirectUri" to redirectUri),
        context,
    )

    /** The signed-in profile, or null when signed out or the backend can't be asked. */
    suspend fun fetchProfile(baseUrl: String): AccountProfile? = runCatching {
        apiClient.send(baseUrl, "GET", "/api/account/profile", null, AccountProfile::class.java)
    }.onFailure { StoryLog.w("profile fetch failed: ${it.message}") }.getOrNull()

    // Refusals (4xx) come back as an error result; connect failures are thrown to the caller.
    private suspend fun login(baseUrl: String, path: String, body: Any, context: Context): AccountLoginResult {
        // The generic failure text is read up front because two branches below fall back to it.
        val failed = context.getString(R.string.settings_auth_verify_failed)
        val reply = try {
            apiClient.send(baseUrl, "POST", path, body, LoginReply::class.java)
        } catch (e: BackendHttpException) {
            // Codes of 500 and up are rethrown, so only codes below 500 reach the error result.
            // For example, 401 returns an error result with its message, while 503 is thrown.
            if (e.code >= 500) throw e
            return AccountLoginResult(null, e.message ?: failed)
        }
        // Without a profile the result is a failure, and no token is saved even if the reply
        // carried one.
        val profile = reply.profile ?: return AccountLoginResult(null, failed)
        // The token and expiry are passed on as received and may be null; this replaces the
        // install's token with the account's.
        backendAuthManager.saveToken(BackendAuthManager.TokenResponse(reply.accessToken, reply.expiresAt))
        return AccountLoginResult(profile, null)
    }
}
