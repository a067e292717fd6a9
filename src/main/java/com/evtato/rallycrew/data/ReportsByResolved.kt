package com.evtato.rallycrew.data

/**
 * Ascending by resolved in its natural order; null or non-Report elements fail the cast.
 */
class ReportsByResolved<T> : Comparator<T> {
    override fun compare(
        a: T?,
        b: T?
    ): Int = compareValues((a as com.evtato.rallycrew.data.Report).resolved, (b as com.evtato.rallycrew.data.Report).resolved)
}
