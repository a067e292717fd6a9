/*
 * Wraps an ad-list flow so that each collection goes through the event filter, and each collect
 * call subscribes upstream anew.
 */
package com.evtato.rallycrew.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AdsForEventFlow(
    private val upstream: Flow<List<Ad>>,
    private val eventId: String
) : Flow<List<Ad>> {
    override suspend fun collect(collector: FlowCollector<List<Ad>>) {
        upstream.collect(AdsForEventCollector(collector, eventId))
    }
}
