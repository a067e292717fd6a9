package com.evtato.rallycrew.data

import kotlinx.coroutines.flow.FlowCollector

class BlockCollector(
    private val downstream: FlowCollector<BlockState>,
    private val otherUid: String
) : FlowCollector<Set<String>> {
    /**
     * An empty set gives false, so no set means not blocked.
     */
    override suspend fun emit(value: Set<String>) {
        // Only the first flag is set here; the second keeps its default.
        downstream.emit(BlockState(value.contains(otherUid)))
    }
}
