/*
 * Sorts user profiles by displayName, ascending, via compareValues on its natural order.
 */
package com.evtato.rallycrew.data

/**
 * Ascending by displayName.
 */
class LicensesToVerifyByDisplayName : Comparator<UserProfile> {
    override fun compare(
        a: UserProfile,
        b: UserProfile
    ): Int = compareValues(a.displayName, b.displayName)
}
