/*
 * Keeps only the open ads for one event from each upstream list and forwards the result, even when
 * it is empty.
 */
package com.evtato.rallycrew.data

import kotlinx.coroutines.flow.FlowCollector

class AdsForEventCollector(
    private val downstream: FlowCollector<List<Ad>>,
    private val eventId: String
) : FlowCollector<List<Ad>> {
    override suspend fun emit(value: List<Ad>) {
        val filtered = value.filter { it.eventId == eventId && it.open }
        downstream.emit(filtered)
    }
}
