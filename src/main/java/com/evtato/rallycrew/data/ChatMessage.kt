package com.evtato.rallycrew.data

/**
 * A message in a chat, sent by `senderId`.
 *
 * A message can be text, image or BOTH. `imageUrl` contains the image's URL;
 * empty string = no photo (documents without the field are read the same way,
 * thanks to the `m["imageUrl"] as? String ?: ""` fallback).
 */
data class ChatMessage(
    val id: String = "",
    val senderId: String = "",
    val text: String = "",
    val createdAt: Long = 0L,
    val imageUrl: String = ""   // empty = text-only message
) {
    companion object {
        /**
         * A missing or non-string sender or text reads as empty; createdAt uses the same
         * timestampMillis conversion as Chat.lastAt.
         */
        fun fromMap(id: String, m: Map<String, Any?>): ChatMessage = ChatMessage(
            id = id,
            senderId = m["senderId"] as? String ?: "",
            text = m["text"] as? String ?: "",
            createdAt = timestampMillis(m["createdAt"]),
            imageUrl = m["imageUrl"] as? String ?: ""
        )
    }
}
