/*
 * A Boolean view of a preferences flow: the account-linked flag goes out through
 * AccountLinkedCollector once per snapshot, with no deduplication.
 */
package com.alrario.app.data.local

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class AccountLinkedFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Cold flow: every collect starts its own upstream collection with a fresh wrapper.
        upstream.collect(AccountLinkedCollector(collector))
    }
}
