/*
 * Sends a chat message through the repository. On failure it restores the draft and shows a long
 * Toast, and in either case it then clears the sending flag.
 */
package com.evtato.rallycrew.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.evtato.rallycrew.data.Repository

internal suspend fun sendChatMessage(
    repo: Repository,
    chatId: String,
    text: String,
    context: Context,
    draft: MutableState<String>,
    sending: MutableState<Boolean>,
) {
    try {
        repo.sendMessage(chatId, text)
    } catch (e: Exception) {
        // Puts the unsent text back into the draft so the user can resend it.
        draft.value = text
        Toast.makeText(
            context,
            if (e.toString().contains("PERMISSION_DENIED")) {
                "Messaggio non inviato: il tuo account potrebbe essere sospeso."
            } else {
                "Messaggio non inviato: ${e.message}"
            },
            Toast.LENGTH_LONG,
        ).show()
    }
    // Runs after a successful send and after a caught Exception alike.
    sending.value = false
}
