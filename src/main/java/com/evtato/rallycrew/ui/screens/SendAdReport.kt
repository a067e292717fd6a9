package com.evtato.rallycrew.ui.screens

import android.content.Context
import android.widget.Toast
import com.evtato.rallycrew.data.Repository

// A failed report is ignored; the user is thanked either way.
internal suspend fun sendAdReport(
    context: Context,
    repo: Repository,
    adId: String,
    reason: String,
) {
    runCatching { repo.report("ad", adId, reason) }
    // Toast.makeText needs a thread with a Looper, so call this from the main dispatcher.
    Toast.makeText(context, "Segnalazione inviata, grazie.", Toast.LENGTH_SHORT).show()
}
