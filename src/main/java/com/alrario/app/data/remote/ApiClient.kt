/*
 * Carries every backend request as JSON over HttpURLConnection. BackendHttp.call does one blocking
 * exchange on the IO dispatcher and turns any non-2xx status into BackendHttpException. ApiClient
 * wraps it in send, which picks a reachable base URL, and then in sendTo, which attaches the
 * access token from BackendAuthManager. Failures get two separate single retries: a retryable
 * connect error re-selects the backend with a forced probe, and a 401 drops the token and fetches
 * a new one. invalidateCache only raises a flag that the next send consumes.
 */
package com.alrario.app.data.remote

import com.alrario.app.data.local.SettingsDataStore
import com.alrario.app.data.model.StoryRequest
import com.alrario.app.data.model.StoryResponse
import com.google.gson.Gson
import com.google.gson.JsonParser
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** A status outside 2xx; the message is the body's "error" when it has one. */
class BackendHttpException(val code: Int, message: String) : IOException(message)

/** JSON over HttpURLConnection. A String body is sent as it is, anything else through Gson. */
internal object BackendHttp {
    val gson = Gson()

    suspend fun <T> call(method: String, url: String, body: Any?, token: String?, type: Class<T>): T =
        withContext(Dispatchers.IO) {
            val conn = URL(url).openConnection() as HttpURLConnection
            try {
                conn.requestMethod = method
                conn.connectTimeout = 10_000
                conn.readTimeout = 90_000
                conn.setRequestProperty("Accept", "application/json")
                token?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
                if (body != null) {
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    // A String is taken as ready JSON and is not quoted again by Gson; the text is
                    // written as UTF-8, matching the charset header.
                    val json = body as? String ?: gson.toJson(body)
                    conn.outputStream.use { it.write(json.toByteArray()) }
                }
                val code = conn.responseCode
                // Statuses below 400, including 3xx, read the normal stream; from 400 up the error
                // stream is read, and when that stream is null the text is empty.
                val stream = if (code < 400) conn.inputStream else conn.errorStream
                val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
                // For example, a 404 whose body is {"error":"not found"} gives the message not
                // found, while a 502 with an HTML page gives HTTP 502.
                if (code !in 200..299) throw BackendHttpException(code, errorOf(text) ?: "HTTP $code")
                // Gson gives null for an empty body, so a 2xx reply with no text fails here
                // instead of returning null.
                gson.fromJson(text, type) ?: throw IOException("Empty reply from $url")
            } finally {
                conn.disconnect()
            }
        }

    /**
     * A parse failure, a body that is not a JSON object, a missing error field and a blank one all
     * yield null.
     */
    private fun errorOf(text: String): String? = runCatching {
        JsonParser.parseString(text).asJsonObject.get("error")?.asString
    }.getOrNull()?.takeIf { it.isNotBlank() }
}

/**
 * The backend's API. Each call goes to the URL [BackendReachability.selectReachableBackend] picks
 * for the base URL given, with this install's access token; a connect failure re-probes once.
 */
class ApiClient(
    private val settings: SettingsDataStore,
    private val auth: BackendAuthManager,
) {
    data class HealthResponse(val ok: Boolean? = null, val version: String? = null)
    data class UnlinkCardResponse(val ok: Boolean? = null, val message: String? = null, val error: String? = null)
    data class DevTierResponse(
        val tier: String? = null,
        val devTierOverride: String? = null,
        val hint: String? = null,
        val error: String? = null,
    )
    data class PaymentResponse(val paymentUrl: String? = null, val error: String? = null)

    /** Set by [invalidateCache]: the next call probes the backend again. */
    @Volatile private var reprobe = false

    /** Throws unless [baseUrl] itself answers; the reachability probe. */
    suspend fun fetchHealth(baseUrl: String): HealthResponse =
        BackendHttp.call("GET", "$baseUrl/api/health", null, null, HealthResponse::class.java)

    suspend fun fetchFullStory(baseUrl: String, request: StoryRequest): StoryResponse =
        send(baseUrl, "POST", "/api/story", request, StoryResponse::class.java)

    suspend fun prepareStoryShare(
        baseUrl: String,
        artist: String,
        title: String,
        storyText: String,
        script: String?,
        narratorId: String?,
        audioFile: String?,
        voiceId: String?,
    ): SharePrepareResponse = send(
        baseUrl,
        "POST",
        "/api/share/prepare",
        mapOf(
            "artist" to artist,
            "title" to title,
            "storyText" to storyText,
            "script" to script,
            "narratorId" to narratorId,
            "audioFile" to audioFile,
            "voiceId" to voiceId,
        ),
        SharePrepareResponse::class.java,
    )

    suspend fun fetchTrackMetadata(baseUrl: String, artist: String, title: String): TrackMetadata =
        send(baseUrl, "GET", "/api/metadata?artist=${enc(artist)}&title=${enc(title)}", null, TrackMetadata::class.java)

    suspend fun fetchBillingStatus(baseUrl: String): BillingStatusResponse =
        send(baseUrl, "GET", "/api/billing/status", null, BillingStatusResponse::class.java)

    /** The policy for switching the app language to [target] ("en" or "ru"). */
    suspend fun fetchLanguageSwitch(baseUrl: String, target: String): LanguageSwitchResponse =
        send(baseUrl, "GET", "/api/billing/language-switch?target=${enc(target)}", null, LanguageSwitchResponse::class.java)

    /** Starts a web payment for [plan]; the reply holds the page to pay on. */
    suspend fun createPayment(baseUrl: String, email: String, plan: String, autoRenew: Boolean): PaymentResponse =
        send(
            baseUrl,
            "POST",
            "/api/billing/pay",
            mapOf("email" to email, "plan" to plan, "autoRenew" to autoRenew),
            PaymentResponse::class.java,
        )

    suspend fun verifyPlayPurchase(baseUrl: String, productId: String, purchaseToken: String): IapVerifyResponse =
        send(
            baseUrl,
            "POST",
            "/api/billing/iap/verify",
            mapOf("productId" to productId, "purchaseToken" to purchaseToken),
            IapVerifyResponse::class.java,
        )

    /**
     * The empty map is still serialized, so this POST carries the body {}.
     */
    suspend fun unlinkCard(baseUrl: String): UnlinkCardResponse =
        send(baseUrl, "POST", "/api/billing/unlink-card", emptyMap<String, String>(), UnlinkCardResponse::class.java)

    /** A null tier asks the backend to drop the override. */
    suspend fun setDevTier(baseUrl: String, tier: String?): DevTierResponse =
        send(baseUrl, "POST", "/api/billing/dev-tier", mapOf("tier" to tier), DevTierResponse::class.java)

    fun invalidateCache() {
        reprobe = true
    }

    internal suspend fun <T> send(baseUrl: String, method: String, path: String, body: Any?, type: Class<T>): T {
        // Read and clear: only the first send after invalidateCache forces a probe, and later
        // calls reuse the selection unless they hit a connect error.
        val force = reprobe.also { reprobe = false }
        val base = BackendReachability.selectReachableBackend(baseUrl, settings, this, force)
        return try {
            sendTo(base, method, path, body, type)
        } catch (e: IOException) {
            // BackendHttpException is also an IOException, so HTTP error statuses land here too
            // and are rethrown unless BackendReachability counts them as retryable connect errors.
            if (!BackendReachability.isRetryableConnectError(e)) throw e
            val next = BackendReachability.selectReachableBackend(baseUrl, settings, this, force = true)
            // When a forced probe still picks the same base, the original error is thrown; each
            // call gets at most one retry here.
            if (next == base) throw e
            sendTo(next, method, path, body, type)
        }
    }

    private suspend fun <T> sendTo(base: String, method: String, path: String, body: Any?, type: Class<T>): T =
        try {
            BackendHttp.call(method, base + path, body, auth.accessToken(base), type)
        } catch (e: BackendHttpException) {
            // Only a 401 triggers the token reset; a second 401 from the retried call goes to the
            // caller.
            if (e.code != 401) throw e
            // A token the backend no longer knows is dropped and fetched anew, once.
            auth.invalidateToken()
            BackendHttp.call(method, base + path, body, auth.accessToken(base), type)
        }

    /**
     * Form encoding for query values: a space becomes + and a slash becomes %2F, so AC/DC goes out
     * as AC%2FDC.
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
}
