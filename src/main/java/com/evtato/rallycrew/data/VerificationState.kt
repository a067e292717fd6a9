package com.evtato.rallycrew.data

/**
 * Stato di verifica dell'identità: email verificata e telefono presente (campo [phone]).
 */
data class VerificationState(
    val email: String?,
    val emailVerified: Boolean,
    val phone: String?
) {
    /**
     * Verified here only means present and not blank.
     */
    val phoneVerified: Boolean get() = !phone.isNullOrBlank()
    val complete: Boolean get() = emailVerified && phoneVerified
}
