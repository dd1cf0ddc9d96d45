/*
 * Normalises a typed backend address and derives two more things from it. isLanBackend parses
 * normalizeBackendUrl's output, and candidateBackendUrls expects an already normalised URL and
 * returns the host variants to try, in order.
 */
package com.alrario.app.util

import java.net.URI

/** Shapes of the backend URL setting. */
object BackendUrlRules {
    /** Trimmed, with a scheme (http for LAN hosts, https otherwise) and no trailing slash. */
    fun normalizeBackendUrl(url: String): String {
        val trimmed = url.trim().trimEnd('/')
        if (trimmed.isEmpty() || "://" in trimmed) return trimmed
        val scheme = if (isLanHost(trimmed.substringBefore('/').substringBefore(':'))) "http" else "https"
        return "$scheme://$trimmed"
    }

    /** True for loopback, private-network and .local hosts. */
    fun isLanBackend(url: String): Boolean {
        val host = runCatching { URI(normalizeBackendUrl(url)).host }.getOrNull() ?: return false
        return isLanHost(host)
    }

    /** The URL itself, then the same host with or without "www.". */
    fun candidateBackendUrls(normalized: String): List<String> {
        val host = runCatching { URI(normalized).host }.getOrNull()
        if (host == null || host.all { it.isDigit() || it == '.' }) return listOf(normalized)
        val other = if (host.startsWith("www.")) host.removePrefix("www.") else "www.$host"
        // replaceFirst swaps the first occurrence of the host text, and distinct drops the copy if
        // both spellings come out equal.
        return listOf(normalized, normalized.replaceFirst(host, other)).distinct()
    }

    private fun isLanHost(host: String): Boolean {
        val h = host.lowercase()
        if (h == "localhost" || h.endsWith(".local") || h.startsWith("127.") || h.startsWith("10.") ||
            h.startsWith("192.168.")
        ) return true
        val parts = h.split('.')
        // Covers 172.16 through 172.31. A non-numeric second part counts as 0, which is outside
        // the range.
        return parts.size == 4 && parts[0] == "172" && (parts[1].toIntOrNull() ?: 0) in 16..31
    }
}
