/*
 * Turns a list index into the key that key derives from that ad.
 */
package com.evtato.rallycrew.ui.screens

import com.evtato.rallycrew.data.Ad

internal class NavigatorItemKey(val key: (Ad) -> String, val items: List<Ad>) : (Int) -> Any { override fun invoke(i: Int): Any = key(items[i]) }
