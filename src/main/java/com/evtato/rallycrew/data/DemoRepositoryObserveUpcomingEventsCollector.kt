/*
 * Keeps only non-cancelled events whose date span overlaps the window from today to limit, and
 * sorts them by start date.
 */
package com.evtato.rallycrew.data

import kotlinx.coroutines.flow.FlowCollector

class DemoRepositoryObserveUpcomingEventsCollector(
    private val downstream: FlowCollector<List<RallyEvent>>,
    private val today: Long,
    private val limit: Long,
) : FlowCollector<List<RallyEvent>> {
    override suspend fun emit(value: List<RallyEvent>) {
        val events = value
            .filter {
                // Both bounds are inclusive: with today=10 and limit=20, an event spanning 5..12
                // is kept, one spanning 20..25 is kept, and one spanning 21..25 is dropped.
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
