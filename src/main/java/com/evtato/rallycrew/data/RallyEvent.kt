/*
 * Holds a rally event and converts it to and from a string-keyed map. toMap writes every field
 * except id, and fromMap rebuilds an event from such a map plus an id passed separately. The
 * derived properties are computed from category, source and the two timestamps, so they add no
 * stored state.
 */
package com.evtato.rallycrew.data

/**
 * Evento rally in bacheca.
 */
data class RallyEvent(
    val id: String = "",
    val name: String = "",
    /** Timestamp epoch-millis. */
    val startDate: Long = 0,
    val endDate: Long = 0,
    val region: String = "",
    val location: String = "",
    val series: String = "",
    val surface: String = "Asfalto",
    val website: String = "",
    val logoUrl: String = "",
    val cancelled: Boolean = false,
    /** "rallylink" (import automatico) o altro. */
    val source: String = "",
    val manual: Boolean = false,
    /** "moderne" o "storiche". */
    val category: String = "moderne",
) {
    /**
     * True only for the exact lowercase value "storiche"; any other category, including an empty
     * one, counts as not historic.
     */
    val isHistoric: Boolean
        get() = category == "storiche"
    /**
     * Recomputed on every read by passing the start and end timestamps to formatEventDates.
     */
    val dates: String get() = formatEventDates(startDate, endDate)
    val fromRallylink: Boolean get() = source == "rallylink"

    /**
     * The id is left out, so a caller that stores this map must keep the id alongside it to get it
     * back through fromMap.
     */
    fun toMap(): Map<String, Any> = mapOf(
        "name" to name,
        "startDate" to startDate,
        "endDate" to endDate,
        "region" to region,
        "location" to location,
        "series" to series,
        "surface" to surface,
        "website" to website,
        "logoUrl" to logoUrl,
        "cancelled" to cancelled,
        "source" to source,
        "manual" to manual,
        "category" to category,
    )

    companion object {
        // Each field is read with a safe cast, so a missing or wrong-typed value falls back to a
        // default instead of throwing. Timestamps accept any Number: a stored Double 1.7E12
        // becomes the Long 1700000000000. A missing category becomes "moderne".
        fun fromMap(id: String, m: Map<String, Any>) = RallyEvent(
            id = id,
            name = m["name"] as? String ?: "",
            startDate = (m["startDate"] as? Number)?.toLong() ?: 0,
            endDate = (m["endDate"] as? Number)?.toLong() ?: 0,
            region = m["region"] as? String ?: "",
            location = m["location"] as? String ?: "",
            series = m["series"] as? String ?: "",
            surface = m["surface"] as? String ?: "",
            website = m["website"] as? String ?: "",
            logoUrl = m["logoUrl"] as? String ?: "",
            cancelled = m["cancelled"] as? Boolean ?: false,
            source = m["source"] as? String ?: "",
            manual = m["manual"] as? Boolean ?: false,
            category = m["category"] as? String ?: "moderne",
        )
    }
}
