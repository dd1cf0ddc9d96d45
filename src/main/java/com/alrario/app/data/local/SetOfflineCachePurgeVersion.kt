/*
 * Stores the given version code, unchanged, as the offline cache purge version.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.setOfflineCachePurgeVersion(versionCode: Int) {
    this[SettingsDataStore.KEY_OFFLINE_CACHE_PURGE_VERSION] = versionCode
}
