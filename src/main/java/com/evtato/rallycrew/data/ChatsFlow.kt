/*
 * Wraps a chat-list flow so that each collector receives every list ordered by lastAt, descending,
 * through the sorting collector.
 */
package com.evtato.rallycrew.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ChatsFlow(
    private val upstream: Flow<List<Chat>>
) : Flow<List<Chat>> {
    override suspend fun collect(collector: FlowCollector<List<Chat>>) {
        upstream.collect(ChatsCollector(collector))
    }
}
