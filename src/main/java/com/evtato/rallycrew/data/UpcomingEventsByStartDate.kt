package com.evtato.rallycrew.data

/**
 * Ascending by startDate, soonest first; elements must be RallyEvent.
 */
class UpcomingEventsByStartDate<T> : Comparator<T> {
    override fun compare(
        a: T,
        b: T
    ): Int = compareValues((a as RallyEvent).startDate, (b as RallyEvent).startDate)
}
