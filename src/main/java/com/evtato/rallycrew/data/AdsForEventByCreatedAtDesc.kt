package com.evtato.rallycrew.data

/**
 * Arguments are swapped so the newest createdAt sorts first; any element that is not an Ad fails
 * the cast.
 */
class AdsForEventByCreatedAtDesc<T> : Comparator<T> {
    override fun compare(
        a: T,
        b: T
    ): Int = compareValues((b as Ad).createdAt, (a as Ad).createdAt)
}
