package com.evtato.rallycrew.ui.screens

import com.evtato.rallycrew.data.Ad

/**
 * Throws if i is outside items.
 */
internal class DriverItemKey(val key: (Ad) -> String, val items: List<Ad>) : (Int) -> Any { override fun invoke(i: Int): Any = key(items[i]) }
