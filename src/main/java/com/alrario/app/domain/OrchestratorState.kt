package com.alrario.app.domain

/** Where the story engine is; FETCHING_STORY through PLAYING_STORY form a story session. */
enum class OrchestratorState { IDLE, LISTENING, FETCHING_STORY, PREPARING_PLAYBACK, PLAYING_STORY, ERROR }

/** AUTO tells stories on the trigger; MANUAL only on request. */
enum class OrchestratorMode { AUTO, MANUAL }

/** What the story player is doing with the current story's audio. */
enum class StoryPlaybackState { IDLE, PREPARING, PLAYING, COMPLETED, ERROR }
