/*
 * Exposes the account email as a String flow built by hand over a preferences flow. It emits once
 * per upstream snapshot, so repeated values are not filtered out.
 */
package com.alrario.app.data.local

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class AccountEmailFlow(private val upstream: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Each collect call subscribes upstream separately; collectors share no state between
        // collections.
        upstream.collect(AccountEmailCollector(collector))
    }
}
