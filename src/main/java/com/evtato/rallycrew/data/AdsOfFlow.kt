/*
 * Exposes an ad-list flow restricted to one author by routing each collection through the
 * author-filtering collector.
 */
package com.evtato.rallycrew.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AdsOfFlow(
    private val upstream: Flow<List<Ad>>,
    private val uid: String
) : Flow<List<Ad>> {
    override suspend fun collect(collector: FlowCollector<List<Ad>>) {
        upstream.collect(AdsOfCollector(collector, uid))
    }
}
