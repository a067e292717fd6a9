/*
 * Narrows each upstream ad list to one author's ads and forwards them latest rally date first,
 * with ties kept in upstream order.
 */
package com.evtato.rallycrew.data

import kotlinx.coroutines.flow.FlowCollector

class AdsOfCollector(
    private val downstream: FlowCollector<List<Ad>>,
    private val uid: String
) : FlowCollector<List<Ad>> {
    override suspend fun emit(value: List<Ad>) {
        val filtered = value
            .filter { it.authorId == uid }
            .sortedByDescending { it.rallyDate }
        downstream.emit(filtered)
    }
}
