/*
 * Answers a flow error by emitting null, so collectors get no event instead.
 */
package com.evtato.rallycrew.ui.screens

import com.evtato.rallycrew.data.RallyEvent
import kotlinx.coroutines.flow.FlowCollector

internal class AdEventFlowErrorHandler {
    suspend operator fun FlowCollector<RallyEvent?>.invoke(error: Throwable) = emit(null)
}
