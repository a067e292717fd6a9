/*
 * Models a user report about an ad, chat or profile and rebuilds it from a string-keyed map.
 * typeLabel turns the target type into an Italian display label.
 */
package com.evtato.rallycrew.data

/**
 * Segnalazione di un annuncio, di una chat o di un utente, consultata dall'admin.
 */
data class Report(
    val id: String = "",
    val reporterId: String = "",
    /** "ad" | "chat" | "user". */
    val targetType: String = "",
    val targetId: String = "",
    val reason: String = "",
    val createdAt: Long = 0,
    val resolved: Boolean = false,
) {
    /**
     * Unknown target types are shown as their raw value, so "video" displays as "video" and an
     * empty type gives an empty label.
     */
    val typeLabel: String
        get() = when (targetType) {
            "ad" -> "Annuncio"
            "chat" -> "Chat"
            "user" -> "Profilo"
            else -> targetType
        }

    companion object {
        /**
         * Missing or wrong-typed fields default to empty strings or false. createdAt goes through
         * timestampMillis rather than a plain cast.
         */
        fun fromMap(id: String, m: Map<String, Any>) = Report(
            id = id,
            reporterId = m["reporterId"] as? String ?: "",
            targetType = m["targetType"] as? String ?: "",
            targetId = m["targetId"] as? String ?: "",
            reason = m["reason"] as? String ?: "",
            createdAt = timestampMillis(m["createdAt"]),
            resolved = m["resolved"] as? Boolean ?: false,
        )
    }
}
