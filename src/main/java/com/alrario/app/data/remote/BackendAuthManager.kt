/*
 * Supplies the bearer token that ApiClient attaches, stored with its expiry in the settings
 * DataStore. When no usable token is stored, the install posts its install id (created and saved
 * on first need) and its secrets transport key to the backend, then stores the token from the
 * reply. All of this runs under a mutex, so concurrent callers never register at once.
 * invalidateToken only clears the stored token, so the next accessToken call registers again.
 */
package com.alrario.app.data.remote

import com.alrario.app.data.local.SettingsDataStore
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The access token every backend call carries. The install registers itself (its id and secrets
 * transport key) to get one; an account login replaces it with the account's token.
 */
class BackendAuthManager(private val settings: SettingsDataStore) {
    private data class InstallAuth(val installId: String, val transportKey: String?)
    internal data class TokenResponse(val accessToken: String? = null, val expiresAt: Long? = null)

    private val mutex = Mutex()

    /** The stored token while it has a minute left, else a new one from [baseUrl]. */
    suspend fun accessToken(baseUrl: String): String = mutex.withLock {
        val prefs = settings.dataStore.data.first()
        val token = prefs[SettingsDataStore.KEY_AUTH_ACCESS_TOKEN]
        val expiresAt = prefs[SettingsDataStore.KEY_AUTH_EXPIRES_AT] ?: 0L
        /**
         * A missing expiry counts as 0, so such a token is never reused; a token expiring 90 s
         * from now is reused, and one expiring in 30 s is replaced.
         */
        if (!token.isNullOrBlank() && expiresAt - System.currentTimeMillis() > 60_000L) return token
        val installId = prefs[SettingsDataStore.KEY_AUTH_INSTALL_ID]
            ?: UUID.randomUUID().toString().also { settings.saveInstallId(it) }
        val reply = BackendHttp.call(
            "POST",
            "$baseUrl/api/auth/install",
            InstallAuth(installId, settings.readSecretsTransportKey()),
            null,
            TokenResponse::class.java,
        )
        /**
         * A reply with no token, or a blank one, becomes a 500 error, which sendTo does not retry.
         */
        saveToken(reply) ?: throw BackendHttpException(500, "No access token from $baseUrl")
    }

    /** Keeps a token the backend issued; null when the reply held none. */
    internal suspend fun saveToken(reply: TokenResponse): String? {
        val token = reply.accessToken?.takeIf { it.isNotBlank() } ?: return null
        settings.saveAuthToken(token, reply.expiresAt ?: 0L)
        return token
    }

    suspend fun invalidateToken() {
        settings.clearAuthToken()
    }
}
