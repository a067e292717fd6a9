package com.evtato.rallycrew.data

/**
 * Sealed, so a when over the outcome must handle CodeSent and AutoVerified.
 */
sealed interface PhoneVerificationStart {
    data class CodeSent(
        val verificationId: String,
    ) : PhoneVerificationStart

    /** Verification completed without a code step. */
    data object AutoVerified : PhoneVerificationStart
}
