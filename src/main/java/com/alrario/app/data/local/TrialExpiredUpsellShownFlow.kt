/*
 * Exposes that flag as a Boolean flow; each collect starts a new upstream collection feeding a
 * fresh TrialExpiredUpsellShownCollector.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class TrialExpiredUpsellShownFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(TrialExpiredUpsellShownCollector(collector))
    }
}
