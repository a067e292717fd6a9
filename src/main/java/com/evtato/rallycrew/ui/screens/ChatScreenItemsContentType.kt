package com.evtato.rallycrew.ui.screens

/** Tipo di contenuto dell'item all'indice dato. */
internal fun ChatScreenItemsContentType(contentType: (Any) -> Any?, items: List<Any>): (Int) -> Any? =
    { index -> contentType(items[index])}
