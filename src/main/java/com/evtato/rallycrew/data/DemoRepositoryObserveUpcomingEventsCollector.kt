package com.evtato.rallycrew.data

import kotlinx.coroutines.flow.FlowCollector

class DemoRepositoryObserveUpcomingEventsCollector(
    private val downstream: FlowCollector<@JvmSuppressWildcards List<RallyEvent>>,
    private val today: Long,
    private val limit: Long,
) : FlowCollector<@JvmSuppressWildcards List<RallyEvent>> {
    override suspend fun emit(value: @JvmSuppressWildcards List<RallyEvent>) {
        val events = value
            .filter {
                // Overlap test: an event running 5..12 passes for today 10 and limit 20, though it
                // began earlier.
                it.endDate >= today
                    && it.startDate <= limit
                    && !it.cancelled
            }
            .sortedBy {
                it.startDate
            }

        downstream.emit(events)
    }
}
