/*
 * Maps a list index to its item's key; the index must be within items.
 */
package com.evtato.rallycrew.ui.screens

private class AllAdsItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
