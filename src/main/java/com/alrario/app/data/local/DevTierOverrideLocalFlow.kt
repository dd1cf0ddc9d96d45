/*
 * Presents the local dev-tier override as a String flow. A new emission follows every preferences
 * change, including changes to unrelated keys.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each collect subscribes afresh to upstream and hands every Preferences emission to
 * DevTierOverrideLocalCollector.
 */
class DevTierOverrideLocalFlow(private val upstream: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(DevTierOverrideLocalCollector(collector))
    }
}
