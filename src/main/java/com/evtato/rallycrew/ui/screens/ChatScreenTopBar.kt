/*
 * Builds the chat's top app bar from three private pieces: a title, a back button and an action
 * area. The title and the actions follow the same rule: they only react when isMember is true and
 * otherId is non-null. A chat without a known other user therefore gets a plain, unclickable title
 * and no menu. The menu, block-confirmation and report flags are MutableState owned by the caller
 * and are passed through unchanged to ChatUserMenu.
 */
package com.evtato.rallycrew.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.evtato.rallycrew.data.BlockState
import com.evtato.rallycrew.data.Repository

import kotlinx.coroutines.CoroutineScope

/** Barra superiore della chat: titolo con il nome dell'altro utente, pulsante indietro e azioni sull'utente. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ChatTopBar(
    otherId: String?,
    onOpenProfile: (String) -> Unit,
    otherName: String?,
    isMember: Boolean,
    onBack: () -> Unit,
    menuOpen: MutableState<Boolean>,
    block: State<BlockState>,
    scope: CoroutineScope,
    repo: Repository,
    confirmBlock: MutableState<Boolean>,
    report: MutableState<Boolean>,
) {
    TopAppBar(
        title = {
            ChatTopBarTitle(otherId, otherName, isMember, onOpenProfile)
        },
        navigationIcon = {
            ChatTopBarBackButton(onBack)
        },
        actions = {
            ChatTopBarActions(otherId, isMember, menuOpen, block, scope, repo, confirmBlock, report)
        },
    )
}

@Composable
private fun ChatTopBarTitle(
    otherId: String?,
    otherName: String?,
    isMember: Boolean,
    onOpenProfile: (String) -> Unit,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.clickable(enabled = isMember && otherId != null) {
            // let passes the id to onOpenProfile only when it is non-null, so a null id never
            // reaches the callback.
            otherId?.let(onOpenProfile)
        },
    ) {
        // Falls back to the generic "Chat" label when the other user's name is null.
        Text(otherName ?: "Chat")
    }
}

@Composable
private fun ChatTopBarBackButton(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Indietro",
        )
    }
}

@Composable
private fun ChatTopBarActions(
    otherId: String?,
    isMember: Boolean,
    menuOpen: MutableState<Boolean>,
    block: State<BlockState>,
    scope: CoroutineScope,
    repo: Repository,
    confirmBlock: MutableState<Boolean>,
    report: MutableState<Boolean>,
) {
    // Without membership or a known other id, the actions slot stays empty, so block and report
    // cannot be reached from this bar.
    if (isMember && otherId != null) {
        ChatUserMenu(
            otherId = otherId,
            menuOpen = menuOpen,
            block = block,
            scope = scope,
            repo = repo,
            confirmBlock = confirmBlock,
            report = report,
        )
    }
}
