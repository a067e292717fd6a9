/*
 * Picks one chat's message list out of each emitted map keyed by chat id and forwards it.
 */
package com.evtato.rallycrew.data

import kotlinx.coroutines.flow.FlowCollector

class DemoRepositoryObserveMessagesCollector(
    private val downstream: FlowCollector<List<ChatMessage>>,
    private val chatId: String,
) : FlowCollector<Map<String, List<ChatMessage>>> {
    override suspend fun emit(value: Map<String, List<ChatMessage>>) {
        // A chat id missing from the map gives an empty list, never null, so downstream always
        // receives a list.
        val messages = value[chatId] ?: emptyList()

        downstream.emit(messages)
    }
}
