/*
 * Takes a story request, gathers whichever of its six credential fields are set into a JSON map,
 * and returns a copy with those fields nulled and the sealed JSON placed in secrets. Only
 * wrapStoryRequest calls the private seal step. The object keeps one Gson and one SecureRandom for
 * every call.
 */
package com.alrario.app.security

import com.alrario.app.data.model.StoryRequest
import com.google.gson.Gson
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Moves the user's own API keys out of the plain request into an AES-GCM envelope sealed with the
 * install's transport key (registered with the backend when the install signs in).
 */
object ClientSecretsTransport {
    private val gson = Gson()
    private val random = SecureRandom()

    fun wrapStoryRequest(transportKey: String?, request: StoryRequest): StoryRequest {
        // filterValues drops only nulls, so blank strings still count as secrets; the linked map
        // keeps the key order of the JSON fixed.
        val secrets = linkedMapOf(
            "groqApiKey" to request.groqApiKey,
            "geminiApiKey" to request.geminiApiKey,
            "openRouterApiKey" to request.openRouterApiKey,
            "userYandexApiKey" to request.userYandexApiKey,
            "userYandexFolderId" to request.userYandexFolderId,
            "userSaluteAuthKey" to request.userSaluteAuthKey,
        ).filterValues { it != null }
        // Without a key or anything secret the request goes as it is.
        if (transportKey.isNullOrBlank() || secrets.isEmpty()) return request
        // All six fields are cleared, not just the ones that were set, so no credential stays
        // outside the envelope.
        return request.copy(
            groqApiKey = null,
            geminiApiKey = null,
            openRouterApiKey = null,
            userYandexApiKey = null,
            userYandexFolderId = null,
            userSaluteAuthKey = null,
            secrets = seal(transportKey, gson.toJson(secrets)),
        )
    }

    /** "v1.<iv>.<ciphertext>", base64; the AES key is SHA-256 of the transport key. */
    private fun seal(transportKey: String, plain: String): String {
        // A fresh random 12-byte IV is drawn on every call, so sealing the same secrets twice
        // gives different output.
        val iv = ByteArray(12).also(random::nextBytes)
        // The 32-byte digest makes this AES-256; toByteArray encodes the string as UTF-8.
        val key = MessageDigest.getInstance("SHA-256").digest(transportKey.toByteArray())
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        val b64 = Base64.getEncoder()
        // doFinal returns the ciphertext with the 128-bit tag appended, so the last dot-separated
        // part carries both.
        return "v1." + b64.encodeToString(iv) + "." + b64.encodeToString(cipher.doFinal(plain.toByteArray()))
    }
}
