package com.evtato.rallycrew.data

/**
 * Descending by createdAt because b is compared before a; elements must be Ad.
 */
class AllAdsByCreatedAtDesc<T> : Comparator<T> {
    override fun compare(
        a: T,
        b: T
    ): Int = compareValues((b as Ad).createdAt, (a as Ad).createdAt)
}
