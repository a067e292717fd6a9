/*
 * Maps each emitted event list to the one event with the given id, sending null downstream when no
 * event matches.
 */
package com.evtato.rallycrew.data

import kotlinx.coroutines.flow.FlowCollector

class DemoRepositoryObserveEventCollector(
    private val downstream: FlowCollector<RallyEvent?>,
    private val id: String,
) : FlowCollector<List<RallyEvent>> {
    override suspend fun emit(value: List<RallyEvent>) {
        // If ids repeat, the first match in list order wins.
        val event = value.firstOrNull { it.id == id }

        downstream.emit(event)
    }
}
