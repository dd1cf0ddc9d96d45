/*
 * Lists the story-writing providers and each provider's models, each with an id for storage and a
 * model id for the API; every fromId falls back to a default entry when the stored id is missing
 * or unknown.
 */
package com.alrario.app.domain

/** Which LLM writes the story script. */
enum class LlmProvider(val id: String) {
    GROQ("groq"),
    GEMINI("gemini"),
    OPENROUTER("openrouter"),
    LOCAL("local"),
    ;

    companion object {
        fun fromId(id: String?): LlmProvider = entries.firstOrNull { it.id == id } ?: GROQ
    }
}

/** Groq model; CUSTOM sends the user's own model id. */
enum class GroqModel(val id: String, val modelId: String) {
    LLAMA_70B("llama_70b", "llama-3.3-70b-versatile"),
    LLAMA_8B("llama_8b", "llama-3.1-8b-instant"),
    /**
     * CUSTOM's modelId is only a marker: resolveApiModelId trims the user's id and puts it in its
     * place, and a blank id such as spaces falls back to LLAMA_70B's modelId.
     */
    CUSTOM("custom", "custom"),
    ;

    /**
     * Returns the stored id, not modelId.
     */
    val apiValue: String get() = id

    /** The custom id when CUSTOM and not blank, else this model's id. */
    fun resolveApiModelId(customModelId: String): String =
        if (this == CUSTOM) customModelId.trim().ifBlank { LLAMA_70B.modelId } else modelId

    companion object {
        fun fromId(id: String?): GroqModel = entries.firstOrNull { it.id == id } ?: LLAMA_70B
    }
}

enum class GeminiModel(val id: String, val modelId: String) {
    /**
     * Here the stored id and the model id are the same string.
     */
    FLASH("gemini-2.5-flash", "gemini-2.5-flash"),
    FLASH_LITE("gemini-2.5-flash-lite", "gemini-2.5-flash-lite"),
    PRO("gemini-2.5-pro", "gemini-2.5-pro"),
    ;

    companion object {
        fun fromId(id: String?): GeminiModel = entries.firstOrNull { it.id == id } ?: FLASH
    }
}

/** OpenRouter model; the "custom" entry stands for the user's own model id. */
enum class OpenRouterModel(val id: String, val modelId: String) {
    DEEPSEEK_FREE("deepseek_free", "deepseek/deepseek-chat-v3-0324:free"),
    LLAMA_FREE("llama_free", "meta-llama/llama-3.3-70b-instruct:free"),
    CUSTOM("custom", "custom"),
    ;

    companion object {
        fun fromId(id: String?): OpenRouterModel = entries.firstOrNull { it.id == id } ?: DEEPSEEK_FREE
    }
}
