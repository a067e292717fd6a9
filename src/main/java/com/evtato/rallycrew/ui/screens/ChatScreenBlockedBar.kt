/*
 * Shows the bar that stands in for the chat input while a block is active, picking its wording
 * from block.byMe. Only when the current user set the block does it add an unblock button. That
 * button launches the repository call in the caller's coroutine scope, so the composable itself
 * never suspends.
 */
package com.evtato.rallycrew.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.evtato.rallycrew.data.BlockState
import com.evtato.rallycrew.data.Repository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Avviso di chat bloccata, con pulsante di sblocco se il blocco è stato messo da te. */
@Composable
internal fun ChatBlockedBar(
    block: BlockState,
    otherId: String,
    repo: Repository,
    scope: CoroutineScope,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The text takes weight(1f), so it fills the space left of the button and wraps instead of
        // pushing the button off the row; with no button it takes the full width.
        Text(
            if (block.byMe) {
                "Hai bloccato questo utente: non può scriverti e tu non puoi scrivergli."
            } else {
                "Non puoi più inviare messaggi a questo utente."
            },
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium,
        )
        // A block set by the other user cannot be lifted from this side, so no button is shown.
        if (block.byMe) {
            TextButton(
                onClick = {
                    scope.launch {
                        // runCatching keeps an exception from the repository call from escaping
                        // the launched coroutine; its result is not inspected, so nothing is shown
                        // here when the call fails.
                        runCatching { repo.setUserBlockedByMe(otherId, false) }
                    }
                },
                content = { Text("Sblocca") },
            )
        }
    }
}
