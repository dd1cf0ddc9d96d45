/*
 * Maps each settings enum to the text the UI shows, in Russian or English. Every function is an
 * extension on an enum that takes the resolved language and routes its two literals through pick,
 * so any language other than RU gets English. Model labels fall back to the model id. Because each
 * when is an expression over an enum, adding a constant breaks the build until it gets a label.
 */
package com.alrario.app.ui

import com.alrario.app.domain.EdgeVoicePreset
import com.alrario.app.domain.GeminiModel
import com.alrario.app.domain.GroqModel
import com.alrario.app.domain.LlmProvider
import com.alrario.app.domain.OpenRouterModel
import com.alrario.app.domain.ResolvedAppLanguage
import com.alrario.app.domain.ServerTtsProvider
import com.alrario.app.domain.StoryLength
import com.alrario.app.domain.StoryNarrator
import com.alrario.app.domain.TtsEmotion
import com.alrario.app.domain.TtsGender
import com.alrario.app.domain.TtsSpeed
import com.alrario.app.domain.TtsVoice
import com.alrario.app.domain.UserTtsBilling

// Option labels follow the draft language, not the context locale, so they switch as soon as a
// language is picked.
private fun ResolvedAppLanguage.pick(ru: String, en: String) = if (this == ResolvedAppLanguage.RU) ru else en

/**
 * Shared by the Groq and OpenRouter CUSTOM entries, so both read the same.
 */
private const val CUSTOM_RU = "Своя модель"
private const val CUSTOM_EN = "Custom model"

fun ServerTtsProvider.uiLabel(lang: ResolvedAppLanguage): String = when (this) {
    ServerTtsProvider.YANDEX -> lang.pick("Яндекс SpeechKit", "Yandex SpeechKit")
    ServerTtsProvider.EDGE -> lang.pick("Edge (бесплатно)", "Edge (free)")
    // ElevenLabs has one literal for every language.
    ServerTtsProvider.ELEVENLABS -> "ElevenLabs"
}

fun EdgeVoicePreset.uiLabel(lang: ResolvedAppLanguage): String = when (this) {
    EdgeVoicePreset.FEMALE_SOFT -> lang.pick("Женский мягкий", "Female, soft")
    EdgeVoicePreset.FEMALE_BRIGHT -> lang.pick("Женский звонкий", "Female, bright")
    EdgeVoicePreset.MALE_CALM -> lang.pick("Мужской спокойный", "Male, calm")
    EdgeVoicePreset.MALE_DEEP -> lang.pick("Мужской низкий", "Male, deep")
}

/**
 * Descriptions pair the presets: soft and calm share one text, bright and deep share the other.
 */
fun EdgeVoicePreset.uiDescription(lang: ResolvedAppLanguage): String = when (this) {
    EdgeVoicePreset.FEMALE_SOFT, EdgeVoicePreset.MALE_CALM -> lang.pick("Для спокойных историй", "For calm stories")
    EdgeVoicePreset.FEMALE_BRIGHT, EdgeVoicePreset.MALE_DEEP -> lang.pick("Выразительная подача", "Expressive delivery")
}

fun TtsVoice.uiLabel(lang: ResolvedAppLanguage): String = when (this) {
    TtsVoice.ALENA -> lang.pick("Алёна", "Alena")
    TtsVoice.JANE -> lang.pick("Джейн", "Jane")
    TtsVoice.OMAZH -> lang.pick("Омаж", "Omazh")
    TtsVoice.FILIPP -> lang.pick("Филипп", "Filipp")
    TtsVoice.ERMIL -> lang.pick("Ермил", "Ermil")
    TtsVoice.ZAHAR -> lang.pick("Захар", "Zahar")
}

/**
 * Describes only the voice's gender: the first three voices are female and the last three male.
 */
fun TtsVoice.uiDescription(lang: ResolvedAppLanguage): String = when (this) {
    TtsVoice.ALENA, TtsVoice.JANE, TtsVoice.OMAZH -> lang.pick("Женский голос", "Female voice")
    TtsVoice.FILIPP, TtsVoice.ERMIL, TtsVoice.ZAHAR -> lang.pick("Мужской голос", "Male voice")
}

fun TtsEmotion.uiLabel(lang: ResolvedAppLanguage): String = when (this) {
    TtsEmotion.NEUTRAL -> lang.pick("Нейтрально", "Neutral")
    TtsEmotion.GOOD -> lang.pick("Дружелюбно", "Friendly")
    TtsEmotion.EVIL -> lang.pick("Строго", "Stern")
}

fun TtsEmotion.uiDescription(lang: ResolvedAppLanguage): String = when (this) {
    TtsEmotion.NEUTRAL -> lang.pick("Ровная подача", "Even delivery")
    TtsEmotion.GOOD -> lang.pick("Тёплая подача", "Warm delivery")
    TtsEmotion.EVIL -> lang.pick("Жёсткая подача", "Harsh delivery")
}

fun TtsSpeed.uiLabel(lang: ResolvedAppLanguage): String = when (this) {
    TtsSpeed.SLOW -> lang.pick("Медленно", "Slow")
    TtsSpeed.NORMAL -> lang.pick("Обычно", "Normal")
    TtsSpeed.FAST -> lang.pick("Быстро", "Fast")
}

fun StoryLength.uiLabel(lang: ResolvedAppLanguage): String = when (this) {
    StoryLength.SHORT -> lang.pick("Короткая", "Short")
    StoryLength.MEDIUM -> lang.pick("Средняя", "Medium")
    StoryLength.LONG -> lang.pick("Длинная", "Long")
}

/**
 * The label says who pays for speech: the app server, or the user's own Yandex or SaluteSpeech
 * key.
 */
fun UserTtsBilling.uiLabel(lang: ResolvedAppLanguage): String = when (this) {
    UserTtsBilling.SERVER -> lang.pick("Сервер приложения", "App server")
    UserTtsBilling.YANDEX -> lang.pick("Мой ключ Яндекса", "My Yandex key")
    UserTtsBilling.SBER -> lang.pick("Мой ключ SaluteSpeech", "My SaluteSpeech key")
}

fun StoryNarrator.uiLabel(lang: ResolvedAppLanguage): String = when (this) {
    StoryNarrator.AUTO -> lang.pick("Автовыбор", "Automatic")
    StoryNarrator.RADIO_HOST -> lang.pick("Радиоведущий", "Radio host")
    StoryNarrator.NIGHT_DJ -> lang.pick("Ночной диджей", "Night DJ")
    StoryNarrator.EXPERT -> lang.pick("Музыковед", "Expert")
    StoryNarrator.FAN -> lang.pick("Фанат", "Fan")
    StoryNarrator.CONTEMPORARY -> lang.pick("Современник", "Contemporary")
    StoryNarrator.BACKSTAGE -> lang.pick("Закулисье", "Backstage")
}

fun TtsGender.uiLabel(lang: ResolvedAppLanguage): String = when (this) {
    TtsGender.FEMALE -> lang.pick("Женский", "Female")
    TtsGender.MALE -> lang.pick("Мужской", "Male")
}

/**
 * Only LOCAL is translated; the three hosted providers keep their names.
 */
fun LlmProvider.uiLabel(lang: ResolvedAppLanguage): String = when (this) {
    LlmProvider.GROQ -> "Groq"
    LlmProvider.GEMINI -> "Gemini"
    LlmProvider.OPENROUTER -> "OpenRouter"
    LlmProvider.LOCAL -> lang.pick("Локальная модель", "Local model")
}

/**
 * Only CUSTOM gets a translated label; every other model shows its modelId as is.
 */
fun GroqModel.uiLabel(lang: ResolvedAppLanguage): String =
    if (this == GroqModel.CUSTOM) lang.pick(CUSTOM_RU, CUSTOM_EN) else modelId

/**
 * Takes no language because it always shows modelId; there is no custom case here.
 */
fun GeminiModel.uiLabel(): String = modelId

fun OpenRouterModel.uiLabel(lang: ResolvedAppLanguage): String =
    if (this == OpenRouterModel.CUSTOM) lang.pick(CUSTOM_RU, CUSTOM_EN) else modelId
