/*
 * Defines crew roles with display labels and parses a role from its stored enum name.
 */
package com.evtato.rallycrew.data

enum class Role(val label: String) {
    PILOTA("Pilota"),
    NAVIGATORE("Navigatore"),
    ENTRAMBI("Pilota e navigatore");

    companion object {
        /**
         * Matches the exact, case-sensitive name, so null, "pilota" or unknown text all yield
         * NAVIGATORE.
         */
        fun from(s: String?): Role = entries.firstOrNull { it.name == s } ?: NAVIGATORE
    }
}
