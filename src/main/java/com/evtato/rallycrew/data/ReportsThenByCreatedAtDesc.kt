/*
 * Wraps a comparator and breaks its ties by createdAt, newest first, by comparing o2 before o1.
 */
package com.evtato.rallycrew.data

class ReportsThenByCreatedAtDesc(
        private val comparator: Comparator<Report>
    ) : Comparator<Report> {
    override fun compare(
        o1: Report,
        o2: Report
    ): Int {
        val primary = comparator.compare(o1, o2)
        return if (primary != 0) primary else compareValues(o2.createdAt, o1.createdAt)
    }
}
