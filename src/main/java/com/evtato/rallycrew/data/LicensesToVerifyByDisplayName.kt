package com.evtato.rallycrew.data

/**
 * Ascending by displayName; a null element or a non-UserProfile element fails the cast.
 */
class LicensesToVerifyByDisplayName<T> : Comparator<T> {
    override fun compare(
        a: T?,
        b: T?
    ): Int = compareValues((a as com.evtato.rallycrew.data.UserProfile).displayName, (b as com.evtato.rallycrew.data.UserProfile).displayName)
}
