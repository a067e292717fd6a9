package com.evtato.rallycrew.ui.screens

/** Chiave dell'item all'indice dato. */
internal fun ChatScreenItemsKey(key: (Any) -> Any?, items: List<Any>): (Int) -> Any? =
    { index -> key(items[index])}
