package com.evtato.rallycrew.ui.screens

/**
 * Turns a list index into that item's content type, which may be null.
 */
private class AllAdsContentType<T>(
    private val contentType: Function1<T, Any?>,
    private val items: List<T>,
) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? = contentType.invoke(items[p1])
}
