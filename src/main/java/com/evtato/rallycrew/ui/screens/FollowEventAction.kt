/*
 * Sets or clears the follow flag for an event through the repository. On success, a short toast
 * appears only when following. Any failure other than cancellation shows a long toast with the
 * exception message.
 */
package com.evtato.rallycrew.ui.screens

import android.content.Context
import android.widget.Toast
import com.evtato.rallycrew.data.Repository
import kotlinx.coroutines.CancellationException

suspend fun followEventAction(
    repo: Repository,
    eventId: String,
    want: Boolean,
    context: Context
) {
    try {
        repo.setFollowEvent(eventId, want)
        // Unfollowing succeeds silently.
        if (want) Toast.makeText(context, "Ti avviseremo di nuove candidature e cambi di programma", Toast.LENGTH_SHORT).show()
    } catch (e: CancellationException) {
        // Leaving the screen cancels the request: no failure toast.
        throw e
    } catch (e: Exception) {
        Toast.makeText(context, "Operazione non riuscita: ${e.message}", Toast.LENGTH_LONG).show()
    }
}
