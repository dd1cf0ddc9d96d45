/*
 * Wraps a Preferences flow so that collecting it yields UserTtsBilling values, converting each
 * upstream snapshot with UserTtsBillingCollector, so equal consecutive values are forwarded again.
 */
package com.alrario.app.data.local

import androidx.datastore.preferences.core.Preferences
import com.alrario.app.domain.UserTtsBilling
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UserTtsBillingFlow(private val source: Flow<Preferences>) : Flow<UserTtsBilling> {
    override suspend fun collect(collector: FlowCollector<UserTtsBilling>) {
        source.collect(UserTtsBillingCollector(collector))
    }
}
