/*
 * Reduces each emitted ad list to the ads that are open and not past, ordered by rally date,
 * before passing it downstream.
 */
package com.evtato.rallycrew.data

import kotlinx.coroutines.flow.FlowCollector

class DemoRepositoryObserveOpenAdsCollector(
    private val downstream: FlowCollector<List<Ad>>,
) : FlowCollector<List<Ad>> {
    override suspend fun emit(value: List<Ad>) {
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
