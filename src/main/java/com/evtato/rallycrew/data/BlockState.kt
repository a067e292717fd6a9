package com.evtato.rallycrew.data

/**
 * Levels of blocking between two users.
 */
data class BlockState(
    val byMe: Boolean = false,     // Profile I blocked
    val byOther: Boolean = false   // Profile that blocked me
) {
    /**
     * True when either side has blocked, regardless of which one did it.
     */
    val any: Boolean get() = byMe || byOther
}
