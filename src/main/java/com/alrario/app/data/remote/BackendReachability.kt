package com.alrario.app.data.remote

import com.alrario.app.data.local.SettingsDataStore
import com.alrario.app.util.BackendUrlRules
import com.alrario.app.util.StoryLog
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLException

/**
 * Resolves the backend base URL the app should call right now.
 *
 * LAN URLs are used as-is. Otherwise the candidates derived from the preferred URL are probed
 * in order, and the first reachable one is cached for [PROBE_TTL_MS].
 */
object BackendReachability {
    /**
     * Five minutes, i.e. 300,000 ms.
     */
    private const val PROBE_TTL_MS = 5 * 60 * 1000L

    @Volatile private var lastProbeAtMs: Long = 0L
    @Volatile private var lastReachableUrl: String? = null

    /** True when [error] looks like a timeout, DNS, TLS or connect failure worth re-probing. */
    fun isRetryableConnectError(error: Throwable?): Boolean {
        if (error == null) return false
        return when (error) {
            is SocketTimeoutException,
            is UnknownHostException,
            is SSLException -> true
            is IOException -> {
                // A null message becomes empty and matches nothing, so the error is not retryable.
                val msg = error.message.orEmpty()
                msg.contains("timeout", ignoreCase = true) ||
                    msg.contains("failed to connect", ignoreCase = true) ||
                    msg.contains("Unable to resolve host", ignoreCase = true) ||
                    msg.contains("Connection refused", ignoreCase = true) ||
                    msg.contains("ECONNRESET", ignoreCase = true) ||
                    msg.contains("SSL", ignoreCase = true) ||
                    msg.contains("handshake", ignoreCase = true)
            }
            else -> false
        }
    }

    suspend fun selectReachableBackend(
        preferred: String,
        settings: SettingsDataStore,
        apiClient: ApiClient,
        force: Boolean = false,
    ): String {
        val normalized = BackendUrlRules.normalizeBackendUrl(preferred)
        // LAN URLs skip probing and never read or write the cache.
        if (BackendUrlRules.isLanBackend(normalized)) return normalized

        val now = System.currentTimeMillis()
        // The cache answers only for the backend it was probed for.
        lastReachableUrl?.let { cached ->
            if (!force && now - lastProbeAtMs < PROBE_TTL_MS &&
                cached in BackendUrlRules.candidateBackendUrls(normalized)
            ) return cached
        }

        for (candidate in BackendUrlRules.candidateBackendUrls(normalized)) {
            // Any exception from the health call but a cancellation marks this candidate unreachable
            // and moves on to the next.
            val ok = runCatching { apiClient.fetchHealth(candidate) }
                .onFailure { if (it is CancellationException) throw it }.isSuccess
            if (ok) {
                lastReachableUrl = candidate
                // Records the time taken before probing, so the TTL counts from the start of this
                // call.
                lastProbeAtMs = now
                // Only a non-preferred winner is saved, so later calls start from it.
                if (candidate != normalized) {
                    settings.setBackendUrl(candidate)
                    StoryLog.i("Backend reachable: $candidate (preferred was $normalized)")
                }
                return candidate
            }
            StoryLog.w("Backend health probe failed: $candidate")
        }

        // Nothing is cached here, so the next call probes again unless an earlier result for this
        // backend is still within the TTL.
        StoryLog.w("No reachable backend in candidates — using $normalized")
        return normalized
    }
}
