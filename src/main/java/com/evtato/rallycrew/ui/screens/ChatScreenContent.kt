/*
 * Renders a chat's messages as a lazy list inside the supplied padding, or a loading indicator
 * while messages are still null. Each message is classed as mine or other and passed to Bubble
 * with a read flag and a callback that stores a tapped image URL in viewImage. Non-members also
 * get a sender-name label above each bubble, with the chat's first participant placed on the End
 * side.
 */
package com.evtato.rallycrew.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.evtato.rallycrew.data.Chat
import com.evtato.rallycrew.data.ChatMessage
import com.evtato.rallycrew.ui.Loading

internal class ChatScreenContent(
    private val listState: LazyListState,
    private val isMember: Boolean,
    private val myUid: String,
    private val chat: State<Chat?>,
    private val otherId: String,
    private val messages: State<List<ChatMessage>?>,
    private val viewImage: MutableState<String?>
) : @Composable (PaddingValues) -> Unit {
    @Composable
    override fun invoke(pad: PaddingValues) {
        val msgs = messages.value
        if (msgs == null) { Box(Modifier.padding(pad), contentAlignment = Alignment.TopStart) { Loading() }; return }
        // Keyed on the chat State holder rather than its value, so chat updates do not rebuild
        // this lambda; item bodies still read chat.value during composition and so pick up those
        // updates.
        val content: LazyListScope.() -> Unit = remember(msgs, isMember, myUid, chat, otherId) {
            {
                // Leading item above the messages
                item { Spacer(Modifier.height(4.dp)) }
                // Keys items by message id so each item keeps its state across list updates;
                // LazyColumn rejects duplicate keys, so ids must be unique.
                items(msgs, key = { it.id }) { message ->
                    // Members compare against their own uid; others against the chat's first participant
                    val mine = if (isMember) {
                        message.senderId == myUid
                    } else {
                        message.senderId == chat.value?.participants?.firstOrNull()
                    }
                    Column {
                        if (!isMember) {
                            Text(
                                chat.value?.names?.get(message.senderId) ?: "",
                                Modifier.align(if (mine) Alignment.End else Alignment.Start),
                                style = MaterialTheme.typography.labelSmall
                            )
                        }
                        val otherReadAt = chat.value?.readAt?.get(otherId) ?: 0L
                        // Only a member's own messages can show as read, and only when sent at or
                        // before the other user's read time: with readAt 1000, createdAt 900 is
                        // read and 1200 is not; a missing readAt gives the empty range 1..0.
                        val read = isMember && mine && message.createdAt in 1L..otherReadAt
                        // Remembered per item so Bubble receives the same callback instance across
                        // recompositions.
                        val onImage = remember { { url: String -> viewImage.value = url } }
                        Bubble(message, mine, read, onImage)
                    }
                }
            }
        }
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(pad),
            state = listState,
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            content = content
        )
    }
}
