package com.evtato.rallycrew.ui.screens

/** A credited name, what it is credited for, and optionally a link. */
internal data class Credit(val name: String, val detail: String, val url: String? = null)
