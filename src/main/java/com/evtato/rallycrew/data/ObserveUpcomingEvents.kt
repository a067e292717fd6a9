/*
 * Emits non-cancelled events overlapping today through days ahead, sorted by start; Firestore
 * filters endDate, the rest is checked on each snapshot.
 */
package com.evtato.rallycrew.data

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose

/** Events overlapping the next [days] days, filtered client-side. */
internal suspend fun ProducerScope<List<RallyEvent>>.observeUpcomingEvents(
    days: Int,
    repository: FirebaseRepository,
) {
    val windowStart = todayUtcMillis()
    // E.g. days = 30 puts windowEnd 2,592,000,000 ms after today's UTC midnight.
    val windowEnd = windowStart + days * 86_400_000L
    val registration =
        repository.events
            .whereGreaterThanOrEqualTo("endDate", windowStart)
            .addSnapshotListener { snap, e ->
                if (e != null) {
                    // A listener error closes the channel, ending the flow with that exception.
                    close(e); return@addSnapshotListener
                }
                val all =
                    snap
                        ?.documents
                        ?.map { d -> RallyEvent.fromMap(d.id, d.data ?: emptyMap()) }
                        ?.filter { it.startDate <= windowEnd && !it.cancelled }
                        ?.sortedBy { it.startDate }
                        .orEmpty()
                trySend(all)
            }
    // Suspends until collection stops, then detaches the listener.
    awaitClose { registration.remove() }
}
