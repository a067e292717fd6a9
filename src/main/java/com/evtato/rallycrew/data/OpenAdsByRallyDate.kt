package com.evtato.rallycrew.data

/**
 * Ascending by rallyDate, earliest first, since a is compared before b; elements must be Ad.
 */
class OpenAdsByRallyDate<T> : Comparator<T> {
    override fun compare(
        a: T,
        b: T
    ): Int = compareValues((a as Ad).rallyDate, (b as Ad).rallyDate)
}
