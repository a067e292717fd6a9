package com.evtato.rallycrew.ui.screens

/** Tipo di contenuto predefinito per gli item: nessuno. */
internal val ChatScreenItemsDefaultKey: (Any?) -> Any? = { null }
