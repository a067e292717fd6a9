/*
 * Flow wrapper that applies the open-ads filter and sort to every list the source emits while a
 * collector is attached.
 */
package com.evtato.rallycrew.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DemoRepositoryObserveOpenAdsFlow(
    private val source: Flow<List<Ad>>,
) : Flow<List<Ad>> {
    /**
     * Each collect call starts a new collection of the source.
     */
    override suspend fun collect(collector: FlowCollector<List<Ad>>) {
        source.collect(
            DemoRepositoryObserveOpenAdsCollector(
                downstream = collector,
            )
        )
    }
}
