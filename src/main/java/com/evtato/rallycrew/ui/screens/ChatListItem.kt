/*
 * Renders one row of a conversation list. It takes the whole list and an index, picks that chat,
 * and uses the signed-in user's uid to derive the other participant's name, avatar and unread
 * count. Tapping the row passes the chat's id, not the index, to onOpenChat, and a divider is
 * drawn under every row.
 */
package com.evtato.rallycrew.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Badge
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow

import com.evtato.rallycrew.data.Chat
import com.evtato.rallycrew.data.formatChatTime

/** Riga della lista conversazioni: l'altro partecipante, ultimo messaggio, ora e non letti. */
@Composable
fun ChatListItem(chats: List<Chat>, index: Int, uid: String, onOpenChat: (String) -> Unit) {
    // chats[index] throws if index is outside the list, so callers must pass a valid position.
    val chat = chats[index]
    val name = chat.otherName(uid)
    // The same unread value drives both the bold headline and the badge below, so the two always
    // agree.
    val unread = chat.unreadFor(uid)
    ListItem(
        modifier = Modifier.clickable { onOpenChat(chat.id) },
        leadingContent = { Avatar(name, photoUrl = rememberPhotoUrl(chat.otherId(uid))) },
        // Con messaggi non letti il nome va in grassetto.
        headlineContent = { Text(name, fontWeight = if (unread > 0) FontWeight.Bold else FontWeight.Normal) },
        supportingContent = { Text(chat.lastMessage, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        trailingContent = {
            Column(horizontalAlignment = Alignment.End) {
                Text(formatChatTime(chat.lastAt), style = MaterialTheme.typography.labelSmall)
                // The badge appears only for a positive count; with 0 unread the time stands
                // alone.
                if (unread > 0) Badge { Text("$unread") }
            }
        }
    )
    HorizontalDivider()
}
