/*
 * Maps each upstream id set to a block state whose flag is true exactly when otherUid is in the
 * set.
 */
package com.evtato.rallycrew.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BlockFlow(
    private val upstream: Flow<Set<String>>,
    private val otherUid: String
) : Flow<BlockState> {
    override suspend fun collect(collector: FlowCollector<BlockState>) {
        upstream.collect(BlockCollector(collector, otherUid))
    }
}
