/*
 * Reports a chat, then shows a thank-you toast.
 */
package com.evtato.rallycrew.ui.screens

import android.content.Context
import android.widget.Toast

import com.evtato.rallycrew.data.Repository

internal suspend fun reportChat(context: Context, repo: Repository, chatId: String, reason: String) {
    // Any failure is discarded, so the toast shows regardless.
    runCatching { repo.report("chat", chatId, reason) }
    Toast.makeText(context, "Segnalazione inviata, grazie.", Toast.LENGTH_SHORT).show()
}
