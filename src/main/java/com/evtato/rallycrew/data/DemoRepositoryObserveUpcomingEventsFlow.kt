/*
 * Flow that applies the upcoming-events window filter to each list from the source, using today
 * and limit values fixed when the flow is built.
 */
package com.evtato.rallycrew.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DemoRepositoryObserveUpcomingEventsFlow(
    private val source: Flow<List<RallyEvent>>,
    private val today: Long,
    private val limit: Long,
) : Flow<List<RallyEvent>> {
    /**
     * Because today is fixed at construction, an instance collected later still uses that same
     * window.
     */
    override suspend fun collect(collector: FlowCollector<List<RallyEvent>>) {
        source.collect(
            DemoRepositoryObserveUpcomingEventsCollector(
                downstream = collector,
                today = today,
                limit = limit,
            )
        )
    }
}
