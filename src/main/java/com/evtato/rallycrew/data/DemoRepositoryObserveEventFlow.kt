/*
 * Wraps an event-list flow so that each collection subscribes to the source and forwards, for
 * every emitted list, the event with the id or null.
 */
package com.evtato.rallycrew.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DemoRepositoryObserveEventFlow(
    private val source: Flow<List<RallyEvent>>,
    private val id: String,
) : Flow<RallyEvent?> {
    /**
     * Each collect call starts its own collection of the source, and nothing runs until collect is
     * called.
     */
    override suspend fun collect(collector: FlowCollector<RallyEvent?>) {
        source.collect(
            DemoRepositoryObserveEventCollector(
                downstream = collector,
                id = id,
            )
        )
    }
}
