package com.evtato.rallycrew.data

/**
 * Ascending by startDate, soonest first.
 */
class UpcomingEventsByStartDate : Comparator<RallyEvent> {
    override fun compare(
        a: RallyEvent,
        b: RallyEvent
    ): Int = compareValues(a.startDate, b.startDate)
}
