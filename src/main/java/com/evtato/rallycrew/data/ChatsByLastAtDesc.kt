package com.evtato.rallycrew.data

/**
 * Descending by lastAt (b before a), so the most recent chat comes first; elements must be Chat.
 */
class ChatsByLastAtDesc<T> : Comparator<T> {
    override fun compare(
        a: T,
        b: T
    ): Int = compareValues((b as com.evtato.rallycrew.data.Chat).lastAt, (a as com.evtato.rallycrew.data.Chat).lastAt)
}
