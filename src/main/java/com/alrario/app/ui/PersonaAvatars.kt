package com.alrario.app.ui

import androidx.annotation.DrawableRes
import com.alrario.app.R
import com.alrario.app.domain.StoryNarrator
import com.alrario.app.domain.TtsGender

/**
 * Маппинг (StoryNarrator + TtsGender) → drawable аватарки.
 *
 *                          MALE                          FEMALE
 *   RADIO_HOST  / AUTO   →  persona_radio_host            persona_radio_host_female
 *   NIGHT_DJ              → persona_night_dj               persona_night_dj_female
 *   EXPERT                → persona_expert                 persona_expert_female
 *   FAN                   → persona_fan_male               persona_fan           (female-default)
 *   CONTEMPORARY          → persona_contemporary_male      persona_contemporary  (female-default)
 *   BACKSTAGE             → persona_backstage_male         persona_backstage     (female-default)
 *
 * Для AUTO картинка совпадает с RADIO_HOST.
 */
object PersonaAvatars {

    @DrawableRes
    fun drawableRes(narrator: StoryNarrator, gender: TtsGender): Int {
        // This when must cover every StoryNarrator, so a new narrator won't compile until it is
        // mapped here. AUTO reuses the RADIO_HOST images.
        val persona = when (narrator) {
            StoryNarrator.AUTO, StoryNarrator.RADIO_HOST -> PersonaId.RADIO_HOST
            StoryNarrator.NIGHT_DJ -> PersonaId.NIGHT_DJ
            StoryNarrator.EXPERT -> PersonaId.EXPERT
            StoryNarrator.FAN -> PersonaId.FAN
            StoryNarrator.CONTEMPORARY -> PersonaId.CONTEMPORARY
            StoryNarrator.BACKSTAGE -> PersonaId.BACKSTAGE
        }
        // Only FEMALE selects the female image. Every other gender value, not just MALE, gets the
        // male-side drawable.
        val useFemaleByGender = gender == TtsGender.FEMALE
        // The when covers every PersonaId, so adding a persona also means picking its two
        // drawables here.
        return when (persona) {
            PersonaId.RADIO_HOST -> if (useFemaleByGender) {
                R.drawable.persona_radio_host_female
            } else {
                R.drawable.persona_radio_host
            }
            PersonaId.NIGHT_DJ -> if (useFemaleByGender) {
                R.drawable.persona_night_dj_female
            } else {
                R.drawable.persona_night_dj
            }
            PersonaId.EXPERT -> if (useFemaleByGender) {
                R.drawable.persona_expert_female
            } else {
                R.drawable.persona_expert
            }
            // У FAN / CONTEMPORARY / BACKSTAGE базовый файл женский:
            // для MALE берём _male файл, а для FEMALE — базовый.
            PersonaId.FAN -> if (useFemaleByGender) {
                R.drawable.persona_fan
            } else {
                R.drawable.persona_fan_male
            }
            PersonaId.CONTEMPORARY -> if (useFemaleByGender) {
                R.drawable.persona_contemporary
            } else {
                R.drawable.persona_contemporary_male
            }
            PersonaId.BACKSTAGE -> if (useFemaleByGender) {
                R.drawable.persona_backstage
            } else {
                R.drawable.persona_backstage_male
            }
        }
    }

    /** Канонический «гендер по умолчанию» для каждой персоны. */
    private enum class PersonaId(val defaultFemale: Boolean) {
        /**
         * defaultFemale matches which gender owns the unsuffixed file. When it is false, the base
         * file is male and the female one ends in _female. When it is true, the base file is
         * female and the male one ends in _male.
         */
        RADIO_HOST(defaultFemale = false),
        NIGHT_DJ(defaultFemale = false),
        EXPERT(defaultFemale = false),
        // FAN/CONTEMPORARY/BACKSTAGE по умолчанию женские
        FAN(defaultFemale = true),
        CONTEMPORARY(defaultFemale = true),
        BACKSTAGE(defaultFemale = true),
    }
}
