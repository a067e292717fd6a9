package com.evtato.rallycrew.data

/**
 * Ascending by resolved in its natural order.
 */
class ReportsByResolved : Comparator<Report> {
    override fun compare(
        a: Report,
        b: Report
    ): Int = compareValues(a.resolved, b.resolved)
}
