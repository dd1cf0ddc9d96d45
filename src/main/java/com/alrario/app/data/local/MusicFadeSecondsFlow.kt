package com.alrario.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Longueur du fade audio en **secondes**, bornée entre 0,35 s et 3,0 s (défaut 0,7 s).
 */
internal fun Preferences.musicFadeSecondsStored(): Float {
    val raw = this[SettingsDataStore.KEY_MUSIC_FADE_SECONDS] ?: return 0.7f
    // Les valeurs 1,5 s et 0,65 s sont ramenées au défaut 0,7 s.
    if (raw == 1.5f || raw == 0.65f) return 0.7f
    // Clamped, not rejected: a stored 5.0 reads as 3.0, and 0.1 reads as 0.35.
    return raw.coerceIn(0.35f, 3.0f)
}

/**
 * Emits one fade value for every upstream emission, repeats included.
 */
internal class MusicFadeSecondsFlow(private val upstream: Flow<Preferences>) : Flow<Float> {
    override suspend fun collect(collector: FlowCollector<Float>) {
        upstream.collect(MusicFadeSecondsCollector(collector))
    }
}
