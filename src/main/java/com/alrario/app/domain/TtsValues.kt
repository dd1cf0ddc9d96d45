package com.alrario.app.domain

/** Yandex SpeechKit voice. */
enum class TtsVoice(val id: String) {
    ALENA("alena"),
    JANE("jane"),
    OMAZH("omazh"),
    FILIPP("filipp"),
    ERMIL("ermil"),
    ZAHAR("zahar"),
    ;

    companion object {
        fun fromId(id: String?): TtsVoice = entries.firstOrNull { it.id == id } ?: ALENA
    }
}

enum class TtsGender(val id: String) {
    FEMALE("female"),
    MALE("male"),
    ;

    companion object {
        fun fromId(id: String?): TtsGender = entries.firstOrNull { it.id == id } ?: FEMALE
    }
}

enum class TtsEmotion(val id: String) {
    NEUTRAL("neutral"),
    GOOD("good"),
    EVIL("evil"),
    ;

    companion object {
        fun fromId(id: String?): TtsEmotion = entries.firstOrNull { it.id == id } ?: NEUTRAL
    }
}

/** Speech rate; [yandexSpeed] is the factor the TTS service takes. */
enum class TtsSpeed(val id: String, val yandexSpeed: Double) {
    SLOW("slow", 0.8),
    NORMAL("normal", 1.0),
    FAST("fast", 1.2),
    ;

    companion object {
        fun fromId(id: String?): TtsSpeed = entries.firstOrNull { it.id == id } ?: NORMAL
    }
}

/** Plays the server's audio, or speaks the script with the device's own TTS. */
enum class TtsPlaybackEngine(val id: String) {
    SERVER_AUDIO("server_audio"),
    ANDROID_TTS("android_tts"),
    ;

    companion object {
        fun fromId(id: String?): TtsPlaybackEngine = entries.firstOrNull { it.id == id } ?: SERVER_AUDIO
    }
}

/** Who pays for synthesis: the server, or the user's own Yandex or Sber (SaluteSpeech) key. */
enum class UserTtsBilling(val id: String) {
    SERVER("server"),
    YANDEX("yandex"),
    SBER("sber"),
    ;

    companion object {
        fun fromId(id: String?): UserTtsBilling = entries.firstOrNull { it.id == id } ?: SERVER
    }
}

/** TTS engine the server uses under server billing. */
enum class ServerTtsProvider(val id: String) {
    YANDEX("yandex"),
    EDGE("edge"),
    ELEVENLABS("elevenlabs"),
    ;

    companion object {
        fun fromId(id: String?): ServerTtsProvider = entries.firstOrNull { it.id == id } ?: YANDEX
    }
}

/** Edge voice preset; ids are shared with the legacy Silero preset key. */
enum class EdgeVoicePreset(val id: String) {
    FEMALE_SOFT("female_soft"),
    FEMALE_BRIGHT("female_bright"),
    MALE_CALM("male_calm"),
    MALE_DEEP("male_deep"),
    ;

    companion object {
        fun fromId(id: String?): EdgeVoicePreset = entries.firstOrNull { it.id == id } ?: FEMALE_SOFT
    }
}

/** Premium ElevenLabs voice. */
enum class ElevenLabsVoice(
    val id: String,
    private val labelRu: String,
    private val labelEn: String,
    private val descriptionRu: String,
    private val descriptionEn: String,
) {
    STORYTELLER("storyteller", "Рассказчик", "Storyteller", "Низкий тёплый мужской голос", "Low, warm male voice"),
    HOST("host", "Ведущая", "Host", "Живой женский голос ведущей", "Lively female host voice"),
    ;

    fun label(lang: ResolvedAppLanguage): String = if (lang == ResolvedAppLanguage.RU) labelRu else labelEn

    fun description(lang: ResolvedAppLanguage): String =
        if (lang == ResolvedAppLanguage.RU) descriptionRu else descriptionEn

    companion object {
        fun fromId(id: String?): ElevenLabsVoice = entries.firstOrNull { it.id == id } ?: STORYTELLER
    }
}
