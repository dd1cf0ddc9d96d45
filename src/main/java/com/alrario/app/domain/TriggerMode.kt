package com.alrario.app.domain

/** When an automatic story is asked for. */
enum class TriggerMode(val apiValue: String) {
    EVERY_N("every_n_tracks"),
    SPECIFIC_ARTISTS("specific_artists"),
    SPECIFIC_GENRES("specific_genres"),
    MANUAL("manual"),
    ;

    companion object {
        /** Matches the constant name or the api value, ignoring case; anything else is EVERY_N. */
        fun fromName(name: String): TriggerMode = entries.firstOrNull {
            it.name.equals(name, ignoreCase = true) || it.apiValue.equals(name, ignoreCase = true)
        } ?: EVERY_N
    }
}
