package com.evtato.rallycrew.data

/**
 * Descending by createdAt because b is compared before a.
 */
class AllAdsByCreatedAtDesc : Comparator<Ad> {
    override fun compare(
        a: Ad,
        b: Ad
    ): Int = compareValues(b.createdAt, a.createdAt)
}
