package com.evtato.rallycrew.data

/**
 * Ascending by rallyDate, earliest first, since a is compared before b.
 */
class OpenAdsByRallyDate : Comparator<Ad> {
    override fun compare(
        a: Ad,
        b: Ad
    ): Int = compareValues(a.rallyDate, b.rallyDate)
}
