/*
 * Maps a list index to its item's content type; the index must be within items.
 */
package com.evtato.rallycrew.ui.screens

private class AllAdsContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
