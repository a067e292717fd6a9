package com.evtato.rallycrew.data

/**
 * b is compared before a, so the latest rallyDate sorts first.
 */
class AdsOfByRallyDateDesc : Comparator<Ad> {
    override fun compare(
        a: Ad,
        b: Ad
    ): Int = compareValues(b.rallyDate, a.rallyDate)
}
