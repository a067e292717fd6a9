package com.evtato.rallycrew.data

/**
 * Descending by lastAt (b before a), so the most recent chat comes first.
 */
class ChatsByLastAtDesc : Comparator<Chat> {
    override fun compare(
        a: Chat,
        b: Chat
    ): Int = compareValues(b.lastAt, a.lastAt)
}
