/*
 * UserProfile holds one user's profile and converts it to and from a string-keyed map. toMap
 * writes the fields the client may edit, storing the role by its enum name and each EwrcLink as a
 * nested map. fromMap reads them back leniently, falling back to the default for every missing or
 * wrongly typed value. ewrc selects one of the two EWRC links by kind.
 */
package com.evtato.rallycrew.data

data class UserProfile(
    val uid: String = "",
    val displayName: String = "",
    val role: Role = Role.NAVIGATORE,
    val region: String = "",
    val yearsExperience: Int = 0,
    val racesCount: Int = 0,
    val categories: String = "",
    val licenseType: String = "",
    val bio: String = "",
    val phone: String = "",
    val showPhone: Boolean = false,
    val email: String = "",
    val showEmail: Boolean = false,
    val verified: Boolean = false,
    val licenseVerified: Boolean = false,
    val blocked: Boolean = false,
    val ewrcDriver: EwrcLink = EwrcLink(),     // profilo EWRC da pilota
    val ewrcCodriver: EwrcLink = EwrcLink(),   // profilo EWRC da navigatore
    val photoUrl: String = "",
    val coverUrl: String = ""              // immagine di sfondo del profilo
) {
    /**
     * uid is not written either, so a round trip through toMap and fromMap needs the caller to
     * pass the uid back in separately.
     */
    fun toMap(): Map<String, Any> = mapOf(
        // Nota: verified, licenseVerified e blocked non vengono scritti dal client.
        "displayName" to displayName,
        "role" to role.name,
        "region" to region,
        "yearsExperience" to yearsExperience,
        "racesCount" to racesCount,
        "categories" to categories,
        "licenseType" to licenseType,
        "bio" to bio,
        "phone" to phone, "showPhone" to showPhone,
        "email" to email, "showEmail" to showEmail,
        "ewrcDriver" to ewrcDriver.toMap(),
        "ewrcCodriver" to ewrcCodriver.toMap(),
        "photoUrl" to photoUrl,
        "coverUrl" to coverUrl
    )

    /**
     * Any kind other than PILOTA, including a future one, returns the codriver link.
     */
    fun ewrc(kind: EwrcKind): EwrcLink = if (kind == EwrcKind.PILOTA) ewrcDriver else ewrcCodriver

    companion object {
        /**
         * Counts accept any Number and truncate through toInt, so a stored 3.7 becomes 3. A
         * dedicated EWRC link wins whenever it isSet. Otherwise the legacy "ewrcUrl" fills the
         * driver link only if it contains "/profile", and the codriver link only if it contains
         * "coprofile". When neither applies, the link stays empty.
         */
        fun fromMap(uid: String, m: Map<String, Any?>): UserProfile = UserProfile(
            uid = uid,
            displayName = m["displayName"] as? String ?: "",
            role = Role.from(m["role"] as? String),
            region = m["region"] as? String ?: "",
            yearsExperience = (m["yearsExperience"] as? Number)?.toInt() ?: 0,
            racesCount = (m["racesCount"] as? Number)?.toInt() ?: 0,
            categories = m["categories"] as? String ?: "",
            licenseType = m["licenseType"] as? String ?: "",
            bio = m["bio"] as? String ?: "",
            phone = m["phone"] as? String ?: "",
            showPhone = m["showPhone"] as? Boolean ?: false,
            email = m["email"] as? String ?: "",
            showEmail = m["showEmail"] as? Boolean ?: false,
            verified = m["verified"] as? Boolean ?: false,
            licenseVerified = m["licenseVerified"] as? Boolean ?: false,
            blocked = m["blocked"] as? Boolean ?: false,
            // In assenza del link dedicato si ricade sul vecchio campo "ewrcUrl"
            ewrcDriver = EwrcLink.fromAny(m["ewrcDriver"]).takeIf { it.isSet }
                ?: (m["ewrcUrl"] as? String)?.takeIf { it.contains("/profile") }?.let { EwrcLink(it) } ?: EwrcLink(),
            ewrcCodriver = EwrcLink.fromAny(m["ewrcCodriver"]).takeIf { it.isSet }
                ?: (m["ewrcUrl"] as? String)?.takeIf { it.contains("coprofile") }?.let { EwrcLink(it) } ?: EwrcLink(),
            photoUrl = m["photoUrl"] as? String ?: "",
            coverUrl = m["coverUrl"] as? String ?: ""
        )
    }
}
