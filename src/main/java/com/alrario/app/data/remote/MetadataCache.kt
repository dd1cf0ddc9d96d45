package com.alrario.app.data.remote

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * In-memory кэш метаданных треков с TTL: не загружаем дважды для одного трека.
 */
class MetadataCache(
    private val enricher: MetadataEnricher
) {
    private val cache = ConcurrentHashMap<String, Entry>()
    /**
     * One Mutex per key; entries are never removed here.
     */
    private val locks = ConcurrentHashMap<String, Mutex>()

    // 72 ч
    companion object {
        // 72 hours = 259,200,000 ms.
        private const val TTL_MS = 72L * 60 * 60 * 1000
    }

    private data class Entry(val metadata: TrackMetadata, val atMs: Long)

    /**
     * Strict >: an entry exactly TTL_MS old still counts as fresh.
     */
    private fun isExpired(entry: Entry) =
        System.currentTimeMillis() - entry.atMs > TTL_MS

    /**
     * Lowercased, so letter case in artist or title does not change the key.
     */
    private fun cacheKey(artist: String, title: String): String {
        val a = artist.lowercase()
        val t = title.lowercase()
        return "$a|$t"
    }

    /**
     * Возвращает метаданные из кэша или загружает из [MetadataEnricher] и кэширует.
     */
    suspend fun getOrFetch(artist: String, title: String): TrackMetadata {
        val key = cacheKey(artist, title)
        // 1) быстрый путь: совпадает артист+тайтл и TTL не вышел
        cache[key]?.let { entry ->
            if (!isExpired(entry)) return entry.metadata
        }

        // 2) не пускаем параллельные загрузки для одного и того же key
        val mutex = locks.getOrPut(key) { Mutex() }
        return mutex.withLock {
            // Re-check under the lock: another caller may have filled the entry while this one
            // waited.
            cache[key]?.let { entry ->
                if (!isExpired(entry)) return entry.metadata
            }
            // If this throws, nothing is cached and the next call retries.
            val result = enricher.enrichInternal(artist, title)
            // The timestamp is taken after the fetch, so the TTL counts from completion.
            cache[key] = Entry(result, System.currentTimeMillis())
            result
        }
    }

    /** Проверить кэш без загрузки (null если нет или истёк TTL). */
    fun peek(artist: String, title: String): TrackMetadata? {
        val entry = cache[cacheKey(artist, title)]
        return if (entry != null && !isExpired(entry)) entry.metadata else null
    }
}
