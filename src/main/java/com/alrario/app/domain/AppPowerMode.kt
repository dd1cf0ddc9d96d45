/*
 * Stored power modes and their lookup by the id string that they are saved under.
 */
package com.alrario.app.domain

/** ON watches and tells stories, PARSE_ONLY watches and scrobbles without stories, OFF stops. */
enum class AppPowerMode(val id: String) {
    /**
     * fromId matches these ids, so a changed id makes a saved value unknown.
     */
    ON("on"),
    PARSE_ONLY("parse_only"),
    OFF("off"),
    ;

    companion object {
        /** Null for an unknown id, so the caller can fall back to the legacy paused flag. */
        fun fromId(id: String): AppPowerMode? = entries.firstOrNull { it.id == id }
    }
}
