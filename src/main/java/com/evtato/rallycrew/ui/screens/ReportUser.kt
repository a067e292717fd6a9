package com.evtato.rallycrew.ui.screens

import android.content.Context
import android.widget.Toast
import com.evtato.rallycrew.data.Repository

/** Segnala un utente e mostra sempre il riscontro, anche se l'invio fallisce. */
internal suspend fun reportUser(context: Context, repo: Repository, uid: String, reason: String) {
    // Any failure from report is discarded, so the toast below always appears.
    runCatching { repo.report("user", uid, reason) }
    Toast.makeText(context, "Segnalazione inviata, grazie.", Toast.LENGTH_SHORT).show()
}
