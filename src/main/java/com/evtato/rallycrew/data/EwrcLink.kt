/*
 * Holds a profile's eWRC link data and converts it to and from a string-keyed map with the keys
 * url, starts and firstYear.
 */
package com.evtato.rallycrew.data

/**
 * Stato di sincronizzazione link eWRC per un profilo (pilota o navigatore).
 */
data class EwrcLink(
    val url: String = "",
    val starts: Int = 0,
    val firstYear: Int = 0,
) {
    /**
     * A url that is empty or only whitespace counts as unset.
     */
    val isSet: Boolean get() = url.isNotBlank()

    fun toMap(): Map<String, Any> = mapOf(
        "url" to url,
        "starts" to starts,
        "firstYear" to firstYear,
    )

    companion object {
        fun fromAny(v: Any?): EwrcLink {
            // Any input that is not a map, including null, yields the all-default link, and inside
            // a map each missing or wrongly typed field falls back to its default; a Number such
            // as 3.7 becomes 3 through toInt.
            val m = v as? Map<*, *> ?: return EwrcLink()
            return EwrcLink(
                url = m["url"] as? String ?: "",
                starts = (m["starts"] as? Number)?.toInt() ?: 0,
                firstYear = (m["firstYear"] as? Number)?.toInt() ?: 0,
            )
        }
    }
}
