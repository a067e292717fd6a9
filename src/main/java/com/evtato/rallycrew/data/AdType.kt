/*
 * The two kinds of ad, each with a display label and an action text.
 */
package com.evtato.rallycrew.data

enum class AdType(val label: String, val action: String) {
    CERCO_NAVIGATORE("Pilota cerca navigatore", "Cerco navigatore"),
    NAVIGATORE_DISPONIBILE("Navigatore disponibile", "Sono disponibile");

    companion object {
        /**
         * Null or unknown names fall back to CERCO_NAVIGATORE.
         */
        fun from(s: String?) = values().find { it.name == s } ?: CERCO_NAVIGATORE
    }
}
