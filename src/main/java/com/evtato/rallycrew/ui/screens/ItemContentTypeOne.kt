/*
 * Maps a list index to the content type of the ad at that index.
 */
package com.evtato.rallycrew.ui.screens

import com.evtato.rallycrew.data.Ad

private class ItemContentTypeOne(val contentType: (Ad) -> String?, val items: List<Ad>) : (Int) -> Any? { override fun invoke(i: Int): Any? = contentType(items[i]) }
