package com.evtato.rallycrew.data

/**
 * A chat between two profiles.
 *
 * `names`, `unread` and `lastMessage` are denormalized cache fields kept next to
 * `participants`; `readAt` holds, per uid, the time of the last read.
 */
data class Chat(
    val id: String = "",
    val participants: List<String> = emptyList(),   // participant uids
    val names: Map<String, String> = emptyMap(),    // uid -> display name (denorm)
    val lastMessage: String = "",
    val lastSenderId: String = "",
    val lastAt: Long = 0L,
    val unread: Map<String, Int> = emptyMap(),      // per-uid counter (cache)
    val readAt: Map<String, Long> = emptyMap()      // uid -> millis of last read
) {
    /** The other participant's uid, relative to "me". */
    fun otherId(me: String): String = participants.firstOrNull { it != me } ?: ""

    /**
     * Falls back to the literal "Utente" when the other participant's uid has no cached name.
     */
    fun otherName(me: String): String = names[otherId(me)] ?: "Utente"

    /**
     * A uid absent from the unread cache counts as zero unread messages.
     */
    fun unreadFor(me: String): Int = unread[me] ?: 0

    companion object {
        /**
         * The id of the 1-to-1 chat between two uid is independent by order (sorted): idFor sorts
         * before joining, so idFor("b", "a") and idFor("a", "b") both give "a_b".
         */
        fun idFor(a: String, b: String): String = listOf(a, b).sorted().joinToString("_")

        /** Builds from a document map, resilient to missing fields. */
        fun fromMap(id: String, m: Map<String, Any?>): Chat {
            // Each field takes its default when missing or of another type; unread values that
            // aren't numbers become 0, and 2.0 becomes 2.
            return Chat(
                id = id,
                participants = m["participants"] as? List<String> ?: emptyList(),
                names = m["names"] as? Map<String, String> ?: emptyMap(),
                lastMessage = m["lastMessage"] as? String ?: "",
                lastSenderId = m["lastSenderId"] as? String ?: "",
                lastAt = timestampMillis(m["lastAt"]),
                unread = (m["unread"] as? Map<String, Any?>)?.mapValues { (it.value as? Number)?.toInt() ?: 0 }
                    ?: emptyMap(),
                readAt = (m["readAt"] as? Map<String, Any?>)?.mapValues { timestampMillis(it.value) }
                    ?: emptyMap()
            )
        }
    }
}
