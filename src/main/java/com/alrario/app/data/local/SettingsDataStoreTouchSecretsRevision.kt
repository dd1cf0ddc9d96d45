/*
 * Saves the current time in milliseconds under KEY_SECRETS_TOUCH as a revision marker.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.edit

/** 写入当前时间戳，标记密钥已更新 */
suspend fun SettingsDataStore.touchSecretsRevision() {
    this.dataStore.edit {
        it[SettingsDataStore.KEY_SECRETS_TOUCH] = System.currentTimeMillis()
    }
}
