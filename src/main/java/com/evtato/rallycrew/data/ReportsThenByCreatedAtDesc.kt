package com.evtato.rallycrew.data

/**
 * Wraps a primary comparator and breaks its ties by createdAt, newest first.
 */
class ReportsThenByCreatedAtDesc<T>(
        private val comparator: Comparator<T>
    ) : Comparator<T> {
    override fun compare(
        o1: T?,
        o2: T?
    ): Int {
        val primary = comparator.compare(o1, o2)
        // o2 is compared before o1, so the tie-break is descending.
        return if (primary != 0) primary else compareValues((o2 as com.evtato.rallycrew.data.Report).createdAt, (o1 as com.evtato.rallycrew.data.Report).createdAt)
    }
}
