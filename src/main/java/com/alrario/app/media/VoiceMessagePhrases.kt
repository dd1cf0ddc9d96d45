package com.alrario.app.media

/**
 * Распознавание (в нижнем регистре) «голосовое сообщение» в локалях мессенджеров.
 */
object VoiceMessagePhrases {

    val PHRASES: List<String> = listOf(
        // English
        "voice message", "voice note", "voice msg", "audio message", "vocal message",
        "video message",
        // Russian
        "голосовое сообщение", "голосовая заметка", "новое голосовое", "новое голосовое сообщение",
        "аудиосообщение", "аудио сообщение", "аудиозаметка", "звуковое сообщение",
        "голосовой файл",
        // Ukrainian
        "голосове повідомлення", "голосова нотатка",
        // European
        "sprachnachricht", "sprachnotiz", // DE
        "mensaje de voz", "nota de voz", // ES
        "message vocal", "note vocale", // FR
        "mensagem de voz", "nota de voz", // PT
        "messaggio vocale", "nota vocale", // IT
        "sesli mesaj", // TR
        "wiadomość głosowa", "notatka głosowa", // PL
        "spraakbericht", // NL
        // Non-Latin
        "رسالة صوتية", // AR
        "语音消息", "語音訊息", // ZH simplified / traditional
        "ボイスメッセージ", // JA
        "음성 메시지", // KO
    )

    /** Короткие подписи — только как отдельный токен, не подстрока. */
    val LABELS: List<String> = listOf("голосовое", "голосовая", "voice", "гс", "ptt")

    fun normalizeField(value: String): String =
        value
            .trim()
            .lowercase()
            .replace('\u00A0', ' ')
            .replace('\u202F', ' ') // narrow no-break space
            .replace('\u2007', ' ') // figure space
            .replace(Regex("\\s+"), " ")

    /** Явные фразы + короткие подписи только целиком или как отдельный токен (чтобы не ловить «lg», «msg» и т.п.). */
    fun matchesVoiceLikeText(value: String): Boolean {
        val text = normalizeField(value)
        if (text.isBlank()) return false
        // Phrases match as substrings and must stay lowercase with single spaces, e.g. "voice
        // message (0:12)" matches.
        if (PHRASES.any { text.contains(it) }) return true
        // Labels match only as whole space-separated tokens: "новое гс" matches, "гсм" and
        // "voice," do not.
        return LABELS.any { label ->
            text == label ||
                text.startsWith("$label ") ||
                text.endsWith(" $label") ||
                text.contains(" $label ")
        }
    }
}
