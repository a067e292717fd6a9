/*
 * When invoked, resumes the waiting phone-verification continuation with AutoVerified, unless it
 * is no longer active.
 */
package com.evtato.rallycrew.data

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class VerificationCompletedResume(
    private val c: CancellableContinuation<PhoneVerificationStart>,
) : (Void?) -> Unit {
    override fun invoke(result: Void?) {
        if (c.isActive) c.resume(PhoneVerificationStart.AutoVerified)
    }
}
