package com.evtato.rallycrew.data

/**
 * b is compared before a, so the latest rallyDate sorts first; non-Ad elements fail the cast.
 */
class AdsOfByRallyDateDesc<T> : Comparator<T> {
    override fun compare(
        a: T,
        b: T
    ): Int = compareValues((b as Ad).rallyDate, (a as Ad).rallyDate)
}
