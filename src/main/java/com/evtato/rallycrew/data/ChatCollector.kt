/*
 * Picks the chat with chatId from each upstream list, emitting null when none matches; the first
 * match wins.
 */
package com.evtato.rallycrew.data

import kotlinx.coroutines.flow.FlowCollector

class ChatCollector(
    private val downstream: FlowCollector<Chat?>,
    private val chatId: String
) : FlowCollector<List<Chat>> {
    override suspend fun emit(value: List<Chat>) {
        downstream.emit(value.firstOrNull { it.id == chatId })
    }
}
