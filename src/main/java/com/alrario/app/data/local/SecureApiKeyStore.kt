/*
 * Keeps named API keys in a private SharedPreferences file. read prefers that file and otherwise
 * returns the legacy value the caller passes in. write stores or removes an entry through apply,
 * which updates memory at once and writes to disk in the background.
 */
package com.alrario.app.data.local

import android.content.Context

/**
 * API keys and the secrets transport key, kept in their own private file rather than in the
 * settings preferences.
 */
class SecureApiKeyStore(context: Context) {
    private val prefs = context.getSharedPreferences("secure_api_keys", Context.MODE_PRIVATE)

    /** The stored key, else the legacy preference value, else "". */
    fun read(name: String, legacyValue: String?): String = prefs.getString(name, null) ?: legacyValue.orEmpty()

    /** A blank value removes the key. */
    fun write(name: String, value: String) {
        val edit = prefs.edit()
        if (value.isBlank()) edit.remove(name) else edit.putString(name, value)
        edit.apply()
    }
}
