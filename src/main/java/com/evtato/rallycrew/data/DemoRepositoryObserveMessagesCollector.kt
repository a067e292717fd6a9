package com.evtato.rallycrew.data

import kotlinx.coroutines.flow.FlowCollector

class DemoRepositoryObserveMessagesCollector(
    private val downstream: FlowCollector<@JvmSuppressWildcards List<ChatMessage>>,
    private val chatId: String,
) : FlowCollector<@JvmSuppressWildcards Map<String, List<ChatMessage>>> {
    override suspend fun emit(value: @JvmSuppressWildcards Map<String, List<ChatMessage>>) {
        // A chat with no entry yields an empty list rather than skipping the emission.
        val messages = value[chatId] ?: emptyList()

        downstream.emit(messages)
    }
}
