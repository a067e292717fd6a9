package com.evtato.rallycrew.ui.screens

import android.content.Context
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.evtato.rallycrew.R
import com.evtato.rallycrew.data.BlockState
import com.evtato.rallycrew.data.Repository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Rail inferiore della chat:
 * - se l'utente non è membro → avviso (niente input)
 * - se c'è un blocco tra i due utenti → card informativa (niente input)
 * - altrimenti → composer con pulsante foto a sinistra (SX),
 *   campo di testo centrale, e send a destra (DX).
 */
@Composable
internal fun ChatInputBar(
    chatId: String,
    otherId: String,
    isMember: Boolean,
    blockState: State<BlockState>,
    repo: Repository,
    scope: CoroutineScope,
    context: Context,
    pickPhoto: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    sendingState: MutableState<Boolean>,
    draftState: MutableState<String>
) {
    // Writes go to the caller's states, so the draft and the sending flag outlive this composable
    // and stay shared with the caller.
    var draft by draftState
    var sending by sendingState

    // Non membro: solo avviso, niente input
    if (!isMember) {
        Surface(tonalElevation = 3.dp) {
            Text(
                stringResource(R.string.chat_join_error),
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier
                    .padding(16.dp)
                    .fillMaxWidth()
                    .navigationBarsPadding(),
                textAlign = TextAlign.Center
            )
        }
        // Returning here means a non-member never gets the composer, even when a block is also
        // active.
        return
    }
    // Blocco attivo → card non interattiva
    if (blockState.value.any) {
        Surface(tonalElevation = 3.dp) {
            ChatBlockedBar(block = blockState.value, otherId = otherId, repo = repo, scope = scope)
        }
        // While either side has blocked the other, only the notice is shown. The composer comes
        // back once `blockState` no longer reports a block.
        return
    }

    // Composer
    Surface(tonalElevation = 3.dp) {
        // `imePadding` lifts the composer above the keyboard, and `navigationBarsPadding` keeps it
        // clear of the system bar.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .imePadding()
                .padding(8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Bottom
        ) {
            // pulsante foto a SX
            IconButton(
                onClick = {
                    pickPhoto.launch(
                        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                    )
                },
                enabled = !sending,
                modifier = Modifier.padding(bottom = 4.dp)
            ) {
                Icon(Icons.Filled.Image, contentDescription = stringResource(R.string.add_image))
            }

            // `weight(1f)` lets the field take the width left between the two buttons, growing to
            // 5 lines before it scrolls.
            OutlinedTextField(
                value = draft,
                onValueChange = { draft = it.take(2000) },
                placeholder = { Text(stringResource(R.string.chat_write_a_message)) },
                modifier = Modifier.weight(1f),
                singleLine = false,
                maxLines = 5,
                shape = RoundedCornerShape(24.dp)
            )

            // pulsante send a DX
            FilledIconButton(
                onClick = {
                    val toSend = draft
                    draft = ""
                    sending = true
                    // The draft is cleared before the send starts, and the send button stays
                    // disabled until sendChatMessage lowers the flag. On failure it puts the unsent
                    // text back, replacing whatever the field holds at that moment, with a toast.
                    scope.launch { sendChatMessage(repo, chatId, toSend, context, draftState, sendingState) }
                },
                enabled = draft.isNotBlank() && !sending,
                modifier = Modifier
                    .padding(start = 8.dp, bottom = 4.dp)
                    .size(48.dp)
            ) {
                Icon(Icons.AutoMirrored.Filled.Send, contentDescription = stringResource(R.string.send))
            }
        }
    }
}
