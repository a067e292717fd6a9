/*
 * Turns a chat-list flow into a single-chat flow that re-emits on every upstream list and gives
 * null while the chat is absent.
 */
package com.evtato.rallycrew.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ChatFlow(
    private val upstream: Flow<List<Chat>>,
    private val chatId: String
) : Flow<Chat?> {
    override suspend fun collect(collector: FlowCollector<Chat?>) {
        upstream.collect(ChatCollector(collector, chatId))
    }
}
