package com.alrario.app.ui.tour

import android.content.Context
import com.alrario.app.R

/** One stop of the settings tour: its texts and the settings section ([anchor]) it spotlights. */
data class SettingsTourStep(
    val anchor: String,
    val title: String,
    val body: String,
)

/** The tour's stops in the order the settings screen shows their sections. */
fun settingsTourSteps(context: Context): List<SettingsTourStep> = listOf(
    Triple("mode", R.string.tour_step_mode_title, R.string.tour_step_mode_body),
    Triple("trigger", R.string.tour_step_trigger_title, R.string.tour_step_trigger_body),
    Triple("same_track", R.string.tour_step_same_track_title, R.string.tour_step_same_track_body),
    Triple("music", R.string.tour_step_music_title, R.string.tour_step_music_body),
    Triple("narrator", R.string.tour_step_narrator_title, R.string.tour_step_narrator_body),
    Triple("voice", R.string.tour_step_voice_title, R.string.tour_step_voice_body),
    Triple("ai", R.string.tour_step_ai_title, R.string.tour_step_ai_body),
).map { (anchor, title, body) -> SettingsTourStep(anchor, context.getString(title), context.getString(body)) }
