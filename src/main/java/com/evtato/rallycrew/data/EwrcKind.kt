/*
 * Two profile roles, each holding a fixed lowercase label string.
 */
package com.evtato.rallycrew.data

enum class EwrcKind(val label: String) {
    PILOTA("pilota"),
    NAVIGATORE("navigatore");
}
