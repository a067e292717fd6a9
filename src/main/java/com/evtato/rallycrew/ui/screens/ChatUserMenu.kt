/*
 * Shows an overflow button whose dropdown offers to block or unblock the other user, plus a report
 * entry. The open and closed flags are MutableState values owned by the caller. This menu only
 * flips menuOpen, confirmBlock and report, so any confirmation or report UI has to be driven by
 * the caller reading those flags. Every entry closes the menu before doing anything else.
 */
package com.evtato.rallycrew.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.evtato.rallycrew.data.BlockState
import com.evtato.rallycrew.data.Repository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Menu della chat: blocca (con conferma) o sblocca l'altro utente, segnala la chat. */
@Composable
internal fun ChatUserMenu(
    otherId: String,
    menuOpen: MutableState<Boolean>,
    block: State<BlockState>,
    scope: CoroutineScope,
    repo: Repository,
    confirmBlock: MutableState<Boolean>,
    report: MutableState<Boolean>,
) {
    Box {
        IconButton(onClick = { menuOpen.value = true }) {
            Icon(Icons.Filled.MoreVert, contentDescription = "Altro")
        }
        DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
            // Il blocco passa dal dialogo di conferma del chiamante; lo sblocco è immediato.
            if (block.value.byMe) {
                DropdownMenuItem(
                    text = { Text("Sblocca utente") },
                    leadingIcon = { Icon(Icons.Filled.Block, null) },
                    onClick = {
                        menuOpen.value = false
                        scope.launch { runCatching { repo.setUserBlockedByMe(otherId, false) } }
                    }
                )
            } else {
                DropdownMenuItem(
                    text = { Text("Blocca utente") },
                    leadingIcon = { Icon(Icons.Filled.Block, null) },
                    onClick = { menuOpen.value = false; confirmBlock.value = true }
                )
            }
            // Reporting is offered whatever the block state is, and it only sets report to true.
            DropdownMenuItem(
                text = { Text("Segnala chat") },
                leadingIcon = { Icon(Icons.Filled.Flag, null) },
                onClick = { menuOpen.value = false; report.value = true }
            )
        }
    }
}
