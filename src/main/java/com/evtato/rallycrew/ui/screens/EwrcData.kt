package com.evtato.rallycrew.ui.screens

import com.evtato.rallycrew.data.EwrcKind

/** An eWRC entry: its URL, name, number of starts, first year and kind. */
data class EwrcData(
    val url: String,
    val name: String,
    val starts: Int,
    val firstYear: Int,
    val kind: EwrcKind,
)
