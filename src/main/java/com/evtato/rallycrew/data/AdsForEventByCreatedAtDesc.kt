package com.evtato.rallycrew.data

/**
 * Arguments are swapped so the newest createdAt sorts first.
 */
class AdsForEventByCreatedAtDesc : Comparator<Ad> {
    override fun compare(
        a: Ad,
        b: Ad
    ): Int = compareValues(b.createdAt, a.createdAt)
}
