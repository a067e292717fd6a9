package com.evtato.rallycrew.ui.screens

/**
 * Turns a list index into that item's key, and an out-of-range index throws.
 */
private class AllAdsItemKey<T>(
    private val key: Function1<T, Any>,
    private val items: List<T>,
) : Function1<Int, Any> {
    override fun invoke(p1: Int): Any = key.invoke(items[p1])
}
