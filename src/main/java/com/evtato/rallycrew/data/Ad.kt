/*
 * Holds one crew-search ad and converts it to and from a plain key–value map. toMap leaves the id
 * out, and fromMap receives the id separately along with the map. Reading is tolerant: a missing
 * or wrongly typed field falls back to its default instead of throwing. isPast compares rallyDate
 * with todayUtcMillis.
 */
package com.evtato.rallycrew.data

data class Ad(
    val id: String = "",
    val authorId: String = "",
    val authorName: String = "",
    val authorRole: Role = Role.PILOTA,
    val type: AdType = AdType.CERCO_NAVIGATORE,
    val rallyName: String = "",
    val rallyDate: Long = 0L,   // data del rally/tappa (UTC) — per scadenza e giorno
    val region: String = "",
    val carClass: String = "",
    val notes: String = "",
    val open: Boolean = true,
    val createdAt: Long = 0L,
    val eventId: String = "",   // evento collegato (vuoto = nessuno)
) {
    /** La data del rally è passata: l'annuncio è scaduto. */
    val isPast: Boolean get() = rallyDate < todayUtcMillis()

    /**
     * Enums are stored by name so that Role.from and AdType.from can read them back. Any other
     * name falls back to the default.
     */
    fun toMap(): Map<String, Any?> = mapOf(
        "authorId" to authorId,
        "authorName" to authorName,
        "authorRole" to authorRole.name,
        "type" to type.name,
        "rallyName" to rallyName,
        "rallyDate" to rallyDate,
        "region" to region,
        "carClass" to carClass,
        "notes" to notes,
        "open" to open,
        "createdAt" to createdAt,
        "eventId" to eventId,
    )
    companion object {
        // Numbers are cast through Number, so stored values such as Long or Double all become
        // Long. A missing open field reads as true, so the ad counts as open.
        fun fromMap(id: String, m: Map<String, Any?>): Ad = Ad(
            id = id,
            authorId = m["authorId"] as? String ?: "",
            authorName = m["authorName"] as? String ?: "",
            authorRole = Role.from(m["authorRole"] as? String),
            type = AdType.from(m["type"] as? String),
            rallyName = m["rallyName"] as? String ?: "",
            rallyDate = (m["rallyDate"] as? Number)?.toLong() ?: 0L,
            region = m["region"] as? String ?: "",
            carClass = m["carClass"] as? String ?: "",
            notes = m["notes"] as? String ?: "",
            open = m["open"] as? Boolean ?: true,
            createdAt = (m["createdAt"] as? Number)?.toLong() ?: 0L,
            eventId = m["eventId"] as? String ?: "",
        )
    }
}
