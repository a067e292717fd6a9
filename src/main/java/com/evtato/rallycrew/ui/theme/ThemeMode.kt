package com.evtato.rallycrew.ui.theme

/** Modalita' tema scelta dall'utente: sistema, scuro o chiaro. */
enum class ThemeMode(val label: String) { SISTEMA("Automatico (come il telefono)"), SCURO("Scuro"), CHIARO("Chiaro") }
