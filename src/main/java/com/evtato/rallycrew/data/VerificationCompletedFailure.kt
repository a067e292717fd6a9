/*
 * Fails a pending phone-verification continuation with the task's exception.
 */
package com.evtato.rallycrew.data

import com.google.android.gms.tasks.OnFailureListener
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

internal class VerificationCompletedFailure(
    private val c: CancellableContinuation<PhoneVerificationStart>,
) : OnFailureListener {
    override fun onFailure(ex: Exception) {
        // Skips continuations no longer active, e.g. already cancelled or resumed, since resuming
        // twice throws.
        if (c.isActive) c.resumeWithException(ex)
    }
}
