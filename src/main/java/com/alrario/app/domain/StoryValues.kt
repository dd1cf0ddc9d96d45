package com.alrario.app.domain

/** Story length; unknown ids give SHORT. */
enum class StoryLength(val id: String) {
    SHORT("short"),
    MEDIUM("medium"),
    LONG("long"),
    ;

    companion object {
        fun fromId(id: String?): StoryLength = entries.firstOrNull { it.id == id } ?: SHORT
    }
}

/** Narrator persona; AUTO lets the backend pick one per track. */
enum class StoryNarrator(val id: String) {
    AUTO("auto"),
    RADIO_HOST("radio_host"),
    NIGHT_DJ("night_dj"),
    EXPERT("expert"),
    FAN("fan"),
    CONTEMPORARY("contemporary"),
    BACKSTAGE("backstage"),
    ;

    companion object {
        fun fromId(id: String?): StoryNarrator = entries.firstOrNull { it.id == id } ?: AUTO
    }
}

/** How the music makes room for a story. */
enum class MusicInterruptionMode(val id: String) {
    FADE("fade"),
    PAUSE("pause"),
    ;

    companion object {
        fun fromId(id: String?): MusicInterruptionMode = entries.firstOrNull { it.id == id } ?: FADE
    }
}

/** Steps of building the offline audio pack. */
enum class OfflinePackPhase(val id: String) {
    IDLE("idle"),
    COLLECTING("collecting"),
    TRACKS_READY("tracks_ready"),
    GENERATING("generating"),
    DONE("done"),
    FAILED("failed"),
    ;

    companion object {
        fun fromId(id: String?): OfflinePackPhase = entries.firstOrNull { it.id == id } ?: IDLE
    }
}
