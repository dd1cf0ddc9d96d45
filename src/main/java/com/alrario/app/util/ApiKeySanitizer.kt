/*
 * Filters character by character and keeps everything else in order, so a quote or space inside
 * the key is removed too.
 */
package com.alrario.app.util

/** Cleans a pasted API key or URL: drops whitespace, control and invisible characters and quotes. */
object ApiKeySanitizer {
    fun clean(raw: String): String = raw.filterNot {
        it.isWhitespace() || it.isISOControl() || it == '"' || it == '\'' || it == '\u200B' || it == '\uFEFF'
    }
}
