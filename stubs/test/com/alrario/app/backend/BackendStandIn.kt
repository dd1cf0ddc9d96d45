// Stands in for the app's backend: a loopback server (JDK com.sun.net.httpserver) answering only
// the endpoints the app's data.remote client calls, each answer computed from the request. Billing
// is free/unpaid, the dev-tier switch disabled; only a test's setTier call changes the tier. Login
// codes are generated and printed to the log.
package com.alrario.app.backend

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.math.sin

/**
 * Every request goes through handle. It records "METHOD path", then route picks a reply by
 * matching the method and path as one string. A Fail becomes its own status code with an error
 * body, and any other exception becomes a 500. Byte bodies are sent unchanged, and everything else
 * is sent as Gson JSON. All paths except health, install, config, /pay and /audio/ need a bearer
 * token. That token must have been minted into tokens by install, email verify or telegram, and it
 * maps to a Subject. Settings and history are stored under the account id, or under "install:<id>"
 * before sign-in. Story requests open the secrets envelope with the SHA-256 of the transport key
 * sent at install. They also remember the album for later metadata lookups and store a generated
 * WAV, served under /audio/, whose length grows with the script's word count. All of this state
 * lives only in in-memory concurrent maps.
 */
private typealias Store<V> = ConcurrentHashMap<String, V>

class BackendStandIn(port: Int = 0) : AutoCloseable {
    private class Reply(val code: Int, val body: Any, val type: String = "application/json")
    private class Fail(val code: Int, message: String) : Exception(message)
    private data class Subject(val installId: String, val accountId: String?)

    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    /** Lines printed, login codes included. */
    val log = CopyOnWriteArrayList<String>()
    /** "METHOD /path" of every request, in order. */
    val requests = CopyOnWriteArrayList<String>()
    /** Story requests as received, with their secrets envelope opened. */
    val storyRequests = CopyOnWriteArrayList<JsonObject>()

    @Volatile private var tier = "free"
    @Volatile private var cardSaved = false
    private val tokens = Store<Subject>()
    private val transportKeys = Store<String>()
    private val codes = Store<Pair<String, Long>>()
    private val accounts = Store<JsonObject>()
    private val settings = Store<Pair<JsonObject, Long>>()
    private val history = Store<List<JsonObject>>()
    private val audio = Store<ByteArray>()
    private val albums = Store<String>()

    init {
        server.createContext("/") { ex -> handle(ex) }
        server.start()
        say("Backend stand-in listening on $url")
    }

    /** Test-only: the tier every caller gets from now on. */
    fun setTier(value: String) = run { tier = value }

    /** Test-only: whether a card is saved for auto-renewal (unlink-card removes it). */
    fun setCardSaved(value: Boolean) = run { cardSaved = value }

    override fun close() = server.stop(0)

    private fun say(line: String) = println("[backend] $line").also { log += line }

    private fun handle(ex: HttpExchange) {
        requests += "${ex.requestMethod} ${ex.requestURI.path}"
        val reply = try {
            route(ex.requestMethod, ex.requestURI.path, query(ex.requestURI.rawQuery), ex)
        } catch (f: Fail) {
            Reply(f.code, mapOf("error" to f.message))
        } catch (e: Exception) {
            Reply(500, mapOf("error" to e.toString()))
        }
        val bytes = reply.body as? ByteArray ?: gson.toJson(reply.body).toByteArray()
        ex.responseHeaders.add("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, path: String, q: Map<String, String>, ex: HttpExchange): Reply {
        val b by lazy { JsonParser.parseString(ex.requestBody.readBytes().decodeToString().ifBlank { "{}" }).asJsonObject }
        val open = path in setOf("/api/health", "/api/auth/install", "/api/auth/config", "/pay") || path.startsWith("/audio/")
        val s = if (open) Subject("", null) else subject(ex)
        return when ("$method $path") {
            "GET /api/health" -> ok(mapOf("ok" to true, "version" to "stand-in"))
            "POST /api/auth/install" -> install(b)
            "GET /api/auth/config" -> ok(
                mapOf("emailEnabled" to true, "telegramEnabled" to true, "telegramWidgetEnabled" to true,
                    "telegramBotUsername" to "standin_login_bot"),
            )
            "POST /api/auth/email/code" -> sendCode(b)
            "POST /api/auth/email/verify" -> verifyCode(s, b)
            "POST /api/auth/telegram" -> telegram(s, b)
            "GET /api/account/profile" -> ok(accounts.getValue(s.accountId ?: throw Fail(404, "Not signed in")).apply { addProperty("plan", tier) })
            "GET /api/sync/settings" -> settingsReply(key(s))
            "PUT /api/sync/settings" -> putSettings(key(s), b)
            "POST /api/sync/history" -> syncHistory(key(s), b)
            "POST /api/story" -> story(s, b)
            "POST /api/share/prepare" -> "${slug(b.str("artist"))}--${slug(b.str("title"))}"
                .let { ok(mapOf("ok" to true, "landingUrl" to "$url/fact/$it", "publicFactId" to it)) }
            "GET /api/metadata" -> ok(q + ("album" to albums[albumKey(q["artist"], q["title"])]))
            "GET /api/billing/status" -> ok(
                mapOf("tier" to tier, "premium" to premiumLike(), "devTierSwitchEnabled" to false,
                    "entitlement" to mapOf("plan" to tier, "autoRenew" to cardSaved, "cardSaved" to cardSaved)),
            )
            // Switching to English is a premium feature here; Russian is always allowed.
            "GET /api/billing/language-switch" -> (q["target"] != "en" || premiumLike()).let {
                ok(mapOf("target" to q["target"], "policy" to mapOf("allowed" to it, "hintEn" to "Premium needed".takeUnless { _ -> it })))
            }
            "POST /api/billing/dev-tier" -> ok(mapOf("tier" to tier, "error" to "Dev tier switch disabled"))
            "POST /api/billing/unlink-card" -> ok(
                if (cardSaved) mapOf("ok" to true).also { cardSaved = false } else mapOf("ok" to false, "error" to "No card is saved"),
            )
            "POST /api/billing/pay" -> if (b.str("email")?.contains('@') != true) throw Fail(400, "E-mail needed")
                else ok(mapOf("paymentUrl" to "$url/pay?plan=${b.str("plan")}"))
            "POST /api/billing/iap/verify" -> ok(mapOf("ok" to false, "tier" to tier, "error" to "Purchase not found"))
            "GET /pay" -> Reply(200, "Unpaid: no payment is taken here.".toByteArray(), "text/plain")
            else -> Reply(200, audio[path.removePrefix("/audio/")] ?: throw Fail(404, "No $method $path"), "audio/wav")
        }
    }

    private fun ok(body: Any) = Reply(200, body)

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { '=' in it }
        .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun subject(ex: HttpExchange): Subject =
        tokens[ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")]
            ?: throw Fail(401, "Unknown token")

    private fun key(s: Subject) = s.accountId ?: "install:${s.installId}"

    private fun JsonObject.str(name: String): String? = get(name)?.takeIf { it.isJsonPrimitive }?.asString

    private fun token(s: Subject): Map<String, Any> {
        val t = UUID.randomUUID().toString()
        tokens[t] = s
        return mapOf("accessToken" to t, "expiresAt" to System.currentTimeMillis() + 24 * 3600_000L)
    }

    private fun install(b: JsonObject): Reply {
        val id = b.str("installId")?.takeIf { it.isNotBlank() } ?: throw Fail(400, "installId missing")
        b.str("transportKey")?.let { transportKeys[id] = it }
        return ok(token(Subject(id, null)))
    }

    private fun sendCode(b: JsonObject): Reply {
        val email = b.str("email")?.lowercase()?.takeIf { '@' in it } ?: throw Fail(400, "Invalid e-mail")
        val register = b.get("register")?.asBoolean == true
        if (register == (byEmail(email) != null)) throw if (register) Fail(409, "Account exists") else Fail(404, "No account")
        val waited = (System.currentTimeMillis() - (codes[email]?.second ?: 0L)) / 1000
        if (waited < 60) throw Fail(429, "Wait ${60 - waited} s")
        val code = (100000..999999).random().toString()
        codes[email] = code to System.currentTimeMillis()
        say("login code for $email: $code")
        return ok(mapOf("sent" to true, "resendInSeconds" to 60))
    }

    private fun byEmail(email: String) = accounts.values.firstOrNull { it.str("email") == email }

    private fun login(s: Subject, profile: JsonObject): Reply {
        profile.addProperty("plan", tier)
        val next = Subject(s.installId, profile.str("accountId"))
        return ok(token(next) + ("profile" to profile))
    }

    private fun verifyCode(s: Subject, b: JsonObject): Reply {
        val email = b.str("email").orEmpty().lowercase()
        if (codes[email]?.first != b.str("code")) throw Fail(400, "Wrong code")
        codes.remove(email)
        val id = "acc-${accounts.size + 1}"
        return login(s, byEmail(email) ?: accounts.getOrPut(id) { JsonObject().apply { addProperty("accountId", id); addProperty("email", email) } })
    }

    private fun telegram(s: Subject, b: JsonObject): Reply {
        val id = b.str("id")?.toLongOrNull() ?: throw Fail(400, "No id")
        if (b.str("hash").isNullOrBlank()) throw Fail(400, "No hash")
        // The signed-in account gets the Telegram id and username; else the account that has it, else a new one.
        val profile = s.accountId?.let { accounts[it] } ?: accounts.values.firstOrNull { it.str("telegramId") == "$id" }
            ?: accounts.getOrPut("tg-$id") { JsonObject().apply { addProperty("accountId", "tg-$id") } }
        profile.addProperty("telegramId", id)
        b.str("username")?.let { profile.addProperty("telegramUsername", it) }
        b.str("first_name")?.takeIf { s.accountId == null }?.let { profile.addProperty("displayName", it) }
        return login(s, profile)
    }

    private fun settingsReply(k: String) = settings[k]
        ?.let { ok(mapOf("settings" to it.first, "updatedAt" to it.second)) } ?: ok(mapOf("updatedAt" to 0))

    private fun putSettings(k: String, b: JsonObject): Reply {
        val merged = settings[k]?.first?.deepCopy() ?: JsonObject()
        b.getAsJsonObject("settings")?.entrySet()?.forEach { (name, v) -> if (!v.isJsonNull) merged.add(name, v) }
        settings[k] = merged to maxOf(System.currentTimeMillis(), (settings[k]?.second ?: 0L) + 1)
        return settingsReply(k)
    }

    private fun syncHistory(k: String, b: JsonObject): Reply {
        val sent = b.getAsJsonArray("entries")?.map { it.asJsonObject }.orEmpty()
        val merged = (history[k].orEmpty() + sent).distinctBy { it.str("trackKey") to it.str("playedAt") }
        history[k] = merged
        return ok(mapOf("entries" to merged))
    }

    // Opens the secrets envelope "v1.<iv>.<ciphertext>" with the install's transport key.
    private fun unwrap(s: Subject, b: JsonObject): JsonObject {
        val parts = b.str("secrets")?.split('.') ?: return b
        val key = MessageDigest.getInstance("SHA-256").digest(
            (transportKeys[s.installId] ?: throw Fail(400, "No transport key")).toByteArray(),
        )
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val d = Base64.getDecoder()
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, d.decode(parts[1])))
        val secrets = JsonParser.parseString(cipher.doFinal(d.decode(parts[2])).decodeToString()).asJsonObject
        return b.deepCopy().apply {
            remove("secrets")
            secrets.entrySet().forEach { (n, v) -> add(n, v) }
        }
    }

    private fun story(s: Subject, raw: JsonObject): Reply {
        val r = unwrap(s, raw)
        storyRequests += r
        val artist = r.str("artist") ?: throw Fail(400, "artist missing")
        val title = r.str("title") ?: throw Fail(400, "title missing")
        val album = r.str("album")
        album?.let { albums[albumKey(artist, title)] = it }
        val ru = r.str("ttsLocale").orEmpty().startsWith("ru")
        val narrator = r.str("storyNarrator") ?: "narrator"
        val lines = if (ru) {
            listOf(
                "$narrator: песня «$title», $artist.",
                album?.let { "Альбом «$it»." } ?: "Песня вне альбомов.",
                "$artist часто поёт её на концертах.",
                "Музыка продолжается.",
            )
        } else {
            listOf(
                "This is $narrator with a story about \"$title\" by $artist.",
                album?.let { "The song appears on the album \"$it\"." } ?: "For $artist this song stands alone.",
                "$artist kept coming back to it on stage.",
                "That's the story; the music goes on.",
            )
        }
        val count = mapOf("short" to 2, "long" to 4)[r.str("storyLength").orEmpty().lowercase()] ?: 3
        val script = lines.take(count).joinToString(" ")
        val speed = r.get("ttsSpeed")?.asFloat ?: 1f
        val id = UUID.randomUUID().toString() + ".wav"
        audio[id] = wav((script.split(' ').size * 350 / speed).toInt())
        return ok(
            mapOf(
                "artist" to artist, "title" to title, "script" to script, "ttsTranscript" to script,
                "audioUrl" to "$url/audio/$id", "audioFile" to id, "seedFact" to lines[1],
                "voiceId" to r.str("ttsVoice"), "ttsSpeed" to speed, "ttsEmotion" to r.str("ttsEmotion"),
                "storyId" to id.removeSuffix(".wav"),
            ),
        )
    }

    /** 16 kHz mono 16-bit PCM: a quiet 220 Hz tone [ms] long. */
    private fun wav(ms: Int): ByteArray {
        val samples = 16 * ms
        val out = ByteArrayOutputStream()
        fun le(v: Int, n: Int) = repeat(n) { out.write((v shr (8 * it)) and 0xff) }
        out.write("RIFF".toByteArray()); le(36 + samples * 2, 4); out.write("WAVEfmt ".toByteArray())
        le(16, 4); le(1, 2); le(1, 2); le(16000, 4); le(32000, 4); le(2, 2); le(16, 2)
        out.write("data".toByteArray()); le(samples * 2, 4)
        for (i in 0 until samples) le((sin(2 * Math.PI * 220 * i / 16000) * 3000).toInt(), 2)
        return out.toByteArray()
    }

    private fun slug(s: String?) = s.orEmpty().lowercase().replace(Regex("[^\\p{L}\\p{N}]+"), "-").trim('-')

    private fun albumKey(artist: String?, title: String?) = "${artist?.lowercase()}|${title?.lowercase()}"

    private fun premiumLike() = tier == "premium" || tier == "trial"
}

/** Starts the stand-in on the port given (default: a free one) and keeps it running. */
fun main(args: Array<String>) {
    BackendStandIn(args.firstOrNull()?.toInt() ?: 0)
    Thread.currentThread().join()
}
