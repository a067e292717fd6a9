/*
 * On each collection, collects the map of chats from the source and emits only the message list
 * for the chat id given at construction, or an empty list if that chat is absent.
 */
package com.evtato.rallycrew.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DemoRepositoryObserveMessagesFlow(
    private val source: Flow<Map<String, List<ChatMessage>>>,
    private val chatId: String,
) : Flow<List<ChatMessage>> {
    /**
     * Every collect subscribes to the source separately.
     */
    override suspend fun collect(collector: FlowCollector<List<ChatMessage>>) {
        source.collect(
            DemoRepositoryObserveMessagesCollector(
                downstream = collector,
                chatId = chatId,
            )
        )
    }
}
