/*
 * Re-emits each chat list as a new list sorted by lastAt, largest first, without reordering the
 * upstream list.
 */
package com.evtato.rallycrew.data

import kotlinx.coroutines.flow.FlowCollector

class ChatsCollector(
    private val downstream: FlowCollector<List<Chat>>
) : FlowCollector<List<Chat>> {
    override suspend fun emit(value: List<Chat>) {
        downstream.emit(value.sortedByDescending { it.lastAt })
    }
}
