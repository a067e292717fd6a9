package com.evtato.rallycrew.data

import kotlinx.coroutines.flow.FlowCollector

class DemoRepositoryObserveOpenAdsCollector(
    private val downstream: FlowCollector<@JvmSuppressWildcards List<Ad>>,
) : FlowCollector<@JvmSuppressWildcards List<Ad>> {
    override suspend fun emit(value: @JvmSuppressWildcards List<Ad>) {
        val ads = value
            .filter {
                it.open && !it.isPast
            }
            .sortedBy {
                it.rallyDate
            }

        downstream.emit(ads)
    }
}
